/*
 * Shows a long toast saying location is unavailable, so all DGT alerts will be shown.
 */
package com.torritia.appnativabus

suspend fun MapActivity.showDgtLocationUnavailable() {
        android.widget.Toast.makeText(this, "Ubicación no disponible. Se mostrarán todas las alertas DGT.", android.widget.Toast.LENGTH_LONG).show()
    }
