/*
 * One feed entry. comments is a snapshot list that loadFeed clears and refills in place, so a
 * change redraws only the cards that read it.
 */
package com.torritia.appnativabus

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

data class Post(
    val id: Int,
    val imageUrl: String,
    val comments: SnapshotStateList<String> = mutableStateListOf()
)
