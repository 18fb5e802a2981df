/*
 * Shows a short toast saying the manual routes failed to load.
 */
package com.torritia.appnativabus

import android.widget.Toast

internal suspend fun MapActivity.showManualRoutesError() {
    Toast.makeText(this, "Error cargando rutas manuales", Toast.LENGTH_SHORT).show()
}
