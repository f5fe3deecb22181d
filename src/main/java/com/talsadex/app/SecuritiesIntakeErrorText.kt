/*
 * Shows the current text of a shared error state as small text in the theme's error color inside a
 * lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * Reading the state inside Content makes this item recompose whenever the error text changes.
 */
private val SecuritiesIntakeErrorText.errorValue: String
    get() = errorState.value

private class SecuritiesIntakeErrorText(
    val errorState: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = errorValue,
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
    }
}
