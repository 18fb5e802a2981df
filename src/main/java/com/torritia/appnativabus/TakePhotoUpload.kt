/*
 * Uploads the photo held in tempFile for the given user, keeping isUploading raised during the
 * call and passing a feed reload as the step to run afterwards.
 */
package com.torritia.appnativabus

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class TakePhotoUpload(
    private val tempFile: MutableState<File?>,
    private val userId: Int,
    private val username: String,
    private val snackHost: SnackbarHostState,
    private val isUploading: MutableState<Boolean>,
    private val posts: SnapshotStateList<Post>,
    private val isLoading: MutableState<Boolean>,
) {
    /**
     * tempFile.value must already hold the file, because a null value throws at the !! below.
     */
    suspend fun invoke(scope: CoroutineScope) {
        isUploading.value = true
        uploadImage(tempFile.value!!, userId, username, snackHost, TakePhotoReloadFeed(posts, snackHost, isLoading))
        isUploading.value = false
    }
}
