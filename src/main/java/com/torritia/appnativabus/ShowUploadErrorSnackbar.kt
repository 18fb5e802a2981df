/*
 * Declares a one-line helper that shows a fixed upload-error message in a snackbar.
 */
package com.torritia.appnativabus

import androidx.compose.material3.SnackbarHostState

suspend fun showUploadErrorSnackbar(snack: SnackbarHostState) =
    snack.showSnackbar("Error al subir imagen")
