/*
 * Renders a right-aligned column of floating buttons: a small scroll-to-top button that appears
 * only once the list has scrolled far enough, above an extended button that requests the upload
 * dialog. The shared list state drives both the scroll button's visibility and its animated
 * scroll, which is a suspend call and so runs in the supplied coroutine scope. The upload button
 * does nothing but set the shared boolean to true.
 */
package com.torritia.appnativabus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FabColumnContent(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val showUploadDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // An index greater than 2 means the fourth item (index 3) or a later one is first
            // visible; at index 2 the button stays hidden. Reading the index here makes the column
            // recompose as the list scrolls.
            val showScrollTop = listState.firstVisibleItemIndex > 2
            if (showScrollTop) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { listState.animateScrollToItem(0) } },
                    modifier = Modifier.padding(bottom = 8.dp).clip(CircleShape)
                ) { Icon(painter = rememberVectorPainter(Icons.Default.ArrowUpward), contentDescription = "Ir arriba") }
            }
            ExtendedFloatingActionButton(
                text = { Text("Añadir Publicación") },
                icon = { Icon(painter = rememberVectorPainter(Icons.Default.Add), contentDescription = "Añadir Publicación") },
                onClick = { showUploadDialog.value = true }
            )
        }
    }
}
