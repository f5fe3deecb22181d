/*
 * Row content for a generate button whose small label switches to a busy text while a generation
 * is running.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class GenerateButtonLabel(
    private val generating: Boolean
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The text is picked from the flag fixed at construction, so a new instance is needed when
        // the state changes.
        Text(
            text = if (this@GenerateButtonLabel.generating) "Generating…" else "Generate",
            fontSize = 11.sp,
        )
    }
}
