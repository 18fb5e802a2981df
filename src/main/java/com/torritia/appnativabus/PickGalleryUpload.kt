package com.torritia.appnativabus

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickGalleryUpload(
    private val userId: Int,
    private val username: String,
    private val snackHost: SnackbarHostState,
    private val ctx: Context,
    private val uri: Uri,
    private val isUploading: MutableState<Boolean>,
    private val posts: SnapshotStateList<Post>,
    private val isLoading: MutableState<Boolean>,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The copy reads the whole stream and writes it to disk, so it runs on the IO dispatcher.
        // With no file, nothing is uploaded and isUploading stays unchanged.
        val file = withContext(Dispatchers.IO) { PickGalleryCopyFile(ctx, uri).invoke(this) } ?: return
        // Raised only after the copy, so the flag covers the upload alone.
        isUploading.value = true
        uploadImage(file, userId, username, snackHost, PickGalleryReloadFeed(posts, snackHost, isLoading))
        isUploading.value = false
    }
}
