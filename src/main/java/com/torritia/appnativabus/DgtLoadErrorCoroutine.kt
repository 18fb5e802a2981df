/*
 * Tells the user the warnings could not load with a short toast, then logs the exception under tag
 * DGT-ERROR.
 */
package com.torritia.appnativabus

import android.util.Log
import android.widget.Toast

internal suspend fun MapActivity.showDgtLoadError(e: Exception): Int {
    Toast.makeText(this, "No se pudo cargar avisos", Toast.LENGTH_SHORT).show()
    return Log.e("DGT-ERROR", "Error al cargar XML DGT", e)
}
