/*
 * Shows a shared status message as one lazy-list row in a fixed green color.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class MessageItem(
    private val message: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The ARGB color is fixed rather than taken from the theme.
        Text(message.value, color = Color(0xFF166B50))
    }
}
