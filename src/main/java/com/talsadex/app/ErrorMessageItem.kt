/*
 * Renders a fixed message as a small 12 sp text row inside a lazy list, in the theme's error
 * colour.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Inline error message. */
internal class ErrorMessageItem(
    private val msg: String,
) {
    /**
     * Declared on LazyItemScope, so it can only be called within a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
