/*
 * Shows a short toast saying only DGT alerts within 50 km appear.
 */
package com.torritia.appnativabus

suspend fun MapActivity.showDgtWithin50km() {
        android.widget.Toast.makeText(this, "Mostrando alertas DGT a menos de 50 km", android.widget.Toast.LENGTH_SHORT).show()
    }
