/*
 * Draws a path as a 10-pixel blue polyline, fits the camera around it, and publishes the distance
 * and duration text.
 */
package com.torritia.appnativabus

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions

internal suspend fun MapActivity.drawSimpleRoute(
    path: List<LatLng>,
    distanciaText: String,
    duracionText: String
) {
    currentPolyline = gMap?.addPolyline(
        PolylineOptions()
            .addAll(path)
            .width(10f)
            .color(0xFF4285F4.toInt())
    )
    // The bounds include every path point; build() throws if path is empty, because LatLngBounds
    // needs at least one point.
    val boundsBuilder = LatLngBounds.Builder()
    for (p in path) boundsBuilder.include(p)
    val bounds = boundsBuilder.build()
    gMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    // For example, "12 km" and "1h 2m" give "12 km • 1h 2m".
    llegadaTexto.value = "$distanciaText • $duracionText"
}
