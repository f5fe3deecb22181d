/*
 * Labels a place's check-in button in 12 sp text, reading "Too far" when close is false.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.CheckInButtonLabel(close: Boolean) {
    Text(
        text = if (close) "Check in" else "Too far",
        fontSize = 12.sp
    )
}
