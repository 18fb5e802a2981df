/* Stand-in for play-services-maps' BitmapDescriptor and its factory (see ../MapView.kt). */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** A marker icon: a bitmap, or the default pin in a hue. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    const val HUE_ORANGE = 30f
    const val HUE_YELLOW = 60f

    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap, null)

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(null, hue)
}
