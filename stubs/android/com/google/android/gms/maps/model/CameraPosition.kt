/* Stand-in for play-services-maps' CameraPosition (see ../MapView.kt). */
package com.google.android.gms.maps.model

/**
 * Unlike the real class, tilt is not range-checked and bearing is not wrapped.
 */
data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var position = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)

        fun target(target: LatLng) = apply { position = position.copy(target = target) }
        fun zoom(zoom: Float) = apply { position = position.copy(zoom = zoom) }
        fun tilt(tilt: Float) = apply { position = position.copy(tilt = tilt) }
        fun bearing(bearing: Float) = apply { position = position.copy(bearing = bearing) }
        fun build() = position
    }
}
