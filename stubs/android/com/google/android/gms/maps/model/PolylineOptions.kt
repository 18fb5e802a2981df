/* Stand-in for play-services-maps' PolylineOptions and Polyline (see ../MapView.kt). */
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var color = 0xFF000000.toInt()
    internal var width = 10f

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    /**
     * The z-index is dropped here, while the real options keep it for the drawn polyline.
     */
    fun zIndex(zIndex: Float) = this
}

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color
    val width = options.width

    fun remove() {
        map.polylines.remove(this)
    }
}
