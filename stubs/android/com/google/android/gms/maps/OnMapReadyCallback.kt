/* Stand-in for play-services-maps' OnMapReadyCallback (see MapView.kt). */
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
