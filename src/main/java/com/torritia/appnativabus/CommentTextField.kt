/*
 * Full-width outlined text field that writes every edit into newComment, so the draft is held in
 * state owned by the caller and the field always shows newComment.value.
 */
package com.torritia.appnativabus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun CommentTextField(newComment: MutableState<String>) {
    OutlinedTextField(
        value = newComment.value,
        onValueChange = { newComment.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Escribe tu comentario") }
    )
}
