/*
 * Shows a shared error string as one lazy-list row in the theme's error color at 13sp.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ErrorItem(
    private val error: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the value here makes the row recompose on each new error.
        Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
