package com.torritia.appnativabus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PostItem(
    posts: List<Post>,
    index: Int,
    commentDialogPost: MutableState<Post?>,
    newComment: MutableState<String>
) {
    // The post is read by position, so index must be within posts or this throws
    // IndexOutOfBoundsException.
    val post = posts[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        PostCardContent(post, commentDialogPost, newComment)
    }
}
