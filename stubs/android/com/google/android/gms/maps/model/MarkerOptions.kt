/* Stand-in for play-services-maps' MarkerOptions and Marker (see ../MapView.kt). */
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null
    internal var zIndex = 0f

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    /**
     * anchor and flat are dropped here, so a Marker keeps neither, unlike the real options.
     */
    fun anchor(u: Float, v: Float) = this
    fun flat(flat: Boolean) = this
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position = options.position
    var title = options.title
    var snippet = options.snippet
    val icon = options.icon
    val zIndex = options.zIndex
    var tag: Any? = null
    var isVisible = true
    var rotation = 0f

    fun remove() {
        map.markers.remove(this)
    }
}
