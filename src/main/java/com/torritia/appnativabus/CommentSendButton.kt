/*
 * Send button for a comment on one post. It trims the draft, starts saveCommentAndReload on the
 * given scope when any text remains, and clears commentDialogPost in every case.
 */
package com.torritia.appnativabus

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CommentSendButton(
    scope: CoroutineScope,
    post: Post,
    newComment: MutableState<String>,
    snackHost: SnackbarHostState,
    posts: SnapshotStateList<Post>,
    isLoading: MutableState<Boolean>,
    commentDialogPost: MutableState<Post?>
) {
    TextButton(
        onClick = {
            val txt = newComment.value.trim()
            if (txt.isNotEmpty()) {
                scope.launch {
                    saveCommentAndReload(post, txt, snackHost, posts, isLoading)
                }
            }
            commentDialogPost.value = null
        }
    ) { Text("Enviar") }
}
