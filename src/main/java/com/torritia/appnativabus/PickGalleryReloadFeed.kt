/*
 * Packs a feed reload into a suspend function value that refills posts, reports through the
 * snackbar host and mirrors the loading flag.
 */
package com.torritia.appnativabus

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PickGalleryReloadFeed(
    private val posts: SnapshotStateList<Post>,
    private val snackHost: SnackbarHostState,
    private val isLoading: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Each loading value that loadFeed hands to the lambda is stored in isLoading.
        loadFeed(posts, snackHost) { isLoading.value = it }
    }
}
