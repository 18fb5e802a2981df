/*
 * Draws a route from the device's position to a tapped marker on MapActivity, suspending on the
 * fused location client until a position is known or the lookup gives up.
 */
package com.torritia.appnativabus

import android.location.Location
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlinx.coroutines.tasks.await

internal suspend fun MapActivity.dibujarRutaHastaMarcador(marker: Marker) {
    // Falls back to a fresh precise fix when no cached location exists
    val location: Location? = fused.lastLocation.await() ?: fused.getPreciseLocation()
    if (location != null) {
        val miUbicacion = LatLng(location.latitude, location.longitude)
        dibujarRutaSimple(miUbicacion, marker.position)
    } else {
        // Without any position, no route is drawn and only a short toast is shown.
        Toast.makeText(this, "Ubicación no disponible", Toast.LENGTH_SHORT).show()
    }
}
