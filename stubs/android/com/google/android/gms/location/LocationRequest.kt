/* Stand-in for play-services-location's LocationRequest, Priority and callbacks (see FusedLocationProviderClient.kt). */
package com.google.android.gms.location

import android.location.Location

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        /**
         * The priority given to Builder is dropped, unlike the real LocationRequest, which keeps
         * it.
         */
        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
