/*
 * Saves one comment under the post's image URL and reloads the feed on success. Failed responses
 * and caught exceptions are shown as snackbars instead of propagating.
 */
package com.torritia.appnativabus

import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.torritia.appnativabus.network.ApiClient

internal suspend fun saveCommentAndReload(
    post: Post,
    txt: String,
    snackHost: SnackbarHostState,
    posts: SnapshotStateList<Post>,
    isLoading: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.apiService.saveComment(post.imageUrl, txt)
        // Success needs both an HTTP success code and success == true in the body; a missing body
        // counts as failure.
        if (resp.isSuccessful && resp.body()?.success == true) {
            snackHost.showSnackbar("Comentario guardado")
            // showSnackbar suspends until the snackbar is dismissed, so the reload starts only
            // after that.
            loadFeed(posts, snackHost) { isLoading.value = it }
        } else {
            snackHost.showSnackbar("Error ${resp.code()}")
        }
    } catch (e: Exception) {
        Log.e("PhotoFeed", "saveComment", e)
        snackHost.showSnackbar("Fallo al guardar comentario")
    }
}
