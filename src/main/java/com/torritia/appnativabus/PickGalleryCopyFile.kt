/*
 * Copies the data behind a content Uri into a new .jpg temp file in the cache directory, or
 * returns null when no input stream opens.
 */
package com.torritia.appnativabus

import android.content.Context
import android.net.Uri

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class PickGalleryCopyFile(
    private val ctx: Context,
    private val uri: Uri,
) {
    fun invoke(scope: CoroutineScope): File? {
        val stream = ctx.contentResolver.openInputStream(uri) ?: return null
        stream.use { input ->
            val out = File.createTempFile("gal_", ".jpg", ctx.cacheDir)
            // use closes both streams, even when copyTo fails.
            out.outputStream().use { output -> input.copyTo(output) }
            return out
        }
    }
}
