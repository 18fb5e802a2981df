/*
 * Stand-in for Google Mobile Ads (play-services-ads), which is not served and whose ad service is
 * not rebuilt: it never serves an ad. The banner stays an empty view; every interstitial load
 * fails with "no fill".
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
        private set

    fun setAdSize(size: AdSize) { adSize = size }

    fun loadAd(request: AdRequest) {}
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(err: AdError) {}
}
