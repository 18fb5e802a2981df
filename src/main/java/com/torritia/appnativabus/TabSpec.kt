/*
 * Pairs a tab's title text with its icon image.
 */
package com.torritia.appnativabus

import androidx.compose.ui.graphics.vector.ImageVector

private data class TabSpec(val title: String, val icon: ImageVector)
