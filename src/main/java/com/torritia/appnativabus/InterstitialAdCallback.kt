package com.torritia.appnativabus

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Callback para los intersticiales. Cuando el usuario cierra el anuncio
 * (o falla al mostrarse), ejecutamos la acción pendiente
 * y precargamos el siguiente intersticial.
 */
class InterstitialAdCallback(
    private val activity: MapActivity
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // An interstitial shows only once, so drop it before loading the next.
        activity.interstitialAd = null
        // Take and clear the action before invoking it, so it runs once and any action it sets is
        // not wiped.
        val action = activity.pendingAfterAd
        activity.pendingAfterAd = null
        activity.loadInterstitial() // Precargar el siguiente
        action?.invoke()
    }

    /**
     * A failed show still runs the action, so the user is never left stuck.
     */
    override fun onAdFailedToShowFullScreenContent(err: AdError) {
        activity.interstitialAd = null
        // Si falla al mostrar, seguimos: ejecutamos la acción pendiente
        val action = activity.pendingAfterAd
        activity.pendingAfterAd = null
        activity.loadInterstitial()
        action?.invoke()
    }
}
