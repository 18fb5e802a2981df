/*
 * Passes the list of route point lists straight to mostrarRutasEnMapa.
 */
package com.torritia.appnativabus

import com.google.android.gms.maps.model.LatLng

internal suspend fun MapActivity.drawManualRoutes(rutas: List<List<LatLng>>) {
    mostrarRutasEnMapa(rutas)
}
