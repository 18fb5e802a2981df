/*
 * Stand-in for Google Play services' MapView (play-services-maps): the real one needs the Play
 * services app, which draws the map, and never calls back without it. This one draws nothing;
 * getMapAsync hands a GoogleMap stand-in to onMapReady on the main thread.
 */
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = GoogleMap()

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
