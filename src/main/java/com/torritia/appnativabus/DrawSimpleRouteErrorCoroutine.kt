/*
 * Shows a short toast with the failed route request's exception message.
 */
package com.torritia.appnativabus

import android.widget.Toast

internal suspend fun MapActivity.showSimpleRouteError(e: Exception) {
    Toast.makeText(this, "Error al obtener ruta: ${e.message}", Toast.LENGTH_SHORT).show()
}
