/*
 * Renders feed posts as cards. PostItem takes the post at an index in a lazy list and wraps
 * PostCardContent in a card. PostCardContent builds the comment click handler from
 * ClearCommentDraft, and PostCard draws the image, the comments and the comment button. The dialog
 * and draft states pass unchanged from PostItem down to ClearCommentDraft.
 */
package com.torritia.appnativabus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun LazyItemScope.PostItem(
    posts: List<Post>,
    index: Int,
    commentDialogPost: MutableState<Post?>,
    newComment: MutableState<String>
) {
    // index must lie within posts; an out-of-range index throws.
    val post = posts[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        PostCardContent(post, commentDialogPost, newComment)
    }
}

/** One picture of the feed with its comments and a button that opens the comment dialog. */
@Composable
fun PostCard(post: Post, onCommentClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // The image is forced square by aspectRatio(1f) over the full width and clipped to 12
            // dp rounded corners.
            AsyncImage(
                model = post.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
            )
            // Each comment string becomes its own Text in list order; with no comments, only the
            // image and the button appear.
            post.comments.forEach { comment ->
                Text(comment, modifier = Modifier.padding(top = 4.dp))
            }
            TextButton(onClick = onCommentClick) { Text("Comentar") }
        }
    }
}

@Composable
fun PostCardContent(post: Post, commentDialogPost: MutableState<Post?>, newComment: MutableState<String>) {
    PostCard(post, ClearCommentDraft(post, commentDialogPost, newComment))
}
