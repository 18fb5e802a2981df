/*
 * Wraps app content in MaterialTheme with its default colors, typography and shapes.
 */
package com.torritia.appnativabus.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AppnativabusTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
