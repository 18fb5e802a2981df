/*
 * Draws a vector icon tinted white, with the given text as its accessibility description.
 */
package com.torritia.appnativabus

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class LoginIcon(
    private val image: ImageVector,
    private val description: String
) {
    @Composable
    fun Content() {
        Icon(imageVector = image, contentDescription = description, tint = Color.White)
    }
}
