/*
 * Stand-in for play-services-maps' LatLng (see ../MapView.kt), with the same fields and constructor,
 * so that android-maps-utils (PolyUtil, SphericalUtil) runs on it.
 */
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
