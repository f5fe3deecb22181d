/*
 * Shows the shared MutableState's text as a small red line in a lazy list item, recomposing with
 * new text whenever the state changes.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Error message line shown in the Timeline list.
 */
internal class TimelineErrorItem(
    private val errDelegate: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = errDelegate.value,
            color = Color(0xFFB42318),
            fontSize = 12.sp,
        )
    }
}
