/*
 * Cancel button that only sets the shared commentDialogPost state to null; nothing is sent and the
 * draft text is left unchanged.
 */
package com.torritia.appnativabus

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CommentCancelButton(
    commentDialogPost: MutableState<Post?>
) {
    TextButton(
        onClick = {
            commentDialogPost.value = null
        }
    ) { Text("Cancelar") }
}
