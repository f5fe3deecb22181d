/*
 * Shows the message held in the shared error state as small 12sp text in the theme's error colour,
 * reading it on each recomposition so that changes made elsewhere appear here.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ErrorTextItem(private val error: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
