/*
 * Lazy-list item that shows a message as given, in the theme's error color at 12 sp; the item
 * scope is unused.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class FamilyErrorMessageItem(
    private val msg: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(`$this$item`: LazyItemScope) {
        Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
