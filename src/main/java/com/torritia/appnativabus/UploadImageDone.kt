/*
 * Acts on an upload reply: a successful status with no error field shows a confirmation and then
 * runs onDone, while anything else shows the HTTP code.
 */
package com.torritia.appnativabus

import androidx.compose.material3.SnackbarHostState

import com.torritia.appnativabus.network.UploadResponse

import kotlinx.coroutines.CoroutineScope

import retrofit2.Response

internal class UploadImageDone(
    private val resp: Response<UploadResponse>,
    private val snack: SnackbarHostState,
    private val onDone: suspend () -> Unit,
) {
    suspend fun invoke(scope: CoroutineScope): Any {
        // A null body also passes, since body()?.error is then null.
        return if (resp.isSuccessful && resp.body()?.error == null) {
            // showSnackbar suspends until the snackbar is dismissed, so onDone starts only after
            // that.
            snack.showSnackbar("Imagen subida")
            onDone.invoke()
        } else {
            snack.showSnackbar("Error HTTP ${resp.code()}")
        }
    }
}
