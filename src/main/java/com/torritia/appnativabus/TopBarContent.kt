/*
 * Builds the top app bar for the posts screen, with a back arrow and a refresh action. Back uses
 * an as? cast, so it finishes the hosting activity only when the context is a ComponentActivity;
 * with any other context the tap does nothing.
 */
package com.torritia.appnativabus

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TopBarContent(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val posts: SnapshotStateList<Post>,
    private val snackHost: SnackbarHostState,
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TopAppBar(
            title = { Text("App Bus → Publicaciones") },
            navigationIcon = {
                IconButton(onClick = { (ctx as? ComponentActivity)?.finish() }) {
                    Icon(painter = rememberVectorPainter(Icons.AutoMirrored.Filled.ArrowBack), contentDescription = "Volver")
                }
            },
            actions = { IconButton(onClick = { scope.launch { loadFeed(
                posts,
                snackHost
            ) { isLoading.value = it } } }) { Icon(painter = rememberVectorPainter(Icons.Default.Refresh), contentDescription = "Recargar feed") } }
        )
    }
}
