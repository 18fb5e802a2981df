/*
 * Points the comment-dialog state at the captured post and resets the draft comment text to empty.
 */
package com.torritia.appnativabus

import androidx.compose.runtime.MutableState

internal class ClearCommentDraft(
    private val post: Post,
    private val commentDialogPost: MutableState<Post?>,
    private val newComment: MutableState<String>
) : () -> Unit {
    override fun invoke() { commentDialogPost.value = post; newComment.value = "" }
}
