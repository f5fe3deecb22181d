/*
 * Shows a fixed error message as lazy list item content, drawn in the theme's error color at 11
 * sp.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class AnimalEligibilityErrorLabel(
    private val text: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.error,
            fontSize = 11.sp
        )
    }
}
