/*
 * Waits 300 ms, then starts loading the manual routes from the server.
 */
package com.torritia.appnativabus

internal suspend fun MapActivity.loadManualRoutesAfterDelay() {
    kotlinx.coroutines.delay(300)
    cargarRutasManualDesdeServidor()
}
