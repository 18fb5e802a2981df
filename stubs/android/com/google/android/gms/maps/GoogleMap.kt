/*
 * Stand-in for play-services-maps' GoogleMap (see MapView.kt): it draws nothing, but keeps what the
 * app gives it (markers, polylines, camera, map type, settings, listeners) so that it can be read.
 * Camera updates take effect at once, without animation.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor() {
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var isTrafficEnabled = false
    var isBuildingsEnabled = false
    var mapType = MAP_TYPE_NORMAL
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
        private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()

    var onMapClickListener: OnMapClickListener? = null
        private set
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onInfoWindowClickListener: OnInfoWindowClickListener? = null
        private set
    var onCameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set
    var onCameraIdleListener: OnCameraIdleListener? = null
        private set

    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClickListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { onInfoWindowClickListener = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStartedListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { onCameraIdleListener = listener }

    /**
     * Padding is ignored here, while the real map uses it to move its controls and the centre of
     * the camera.
     */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
    }

    /**
     * durationMs is ignored and onFinish runs before this returns, whereas the real map calls it
     * when the animation ends; no camera move-started or idle listener is called here either,
     * unlike the real map.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        animateCamera(update)
        callback?.onFinish()
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines.add(it) }

    class UiSettings {
        var isMyLocationButtonEnabled = true
        var isTiltGesturesEnabled = true
        var isRotateGesturesEnabled = true
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
        }
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
