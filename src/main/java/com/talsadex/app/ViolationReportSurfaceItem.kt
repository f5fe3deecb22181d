/*
 * Wraps any composable content in a rounded, lightly tinted surface for one violation report item.
 */
package com.talsadex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ViolationReportSurfaceItem(content: @Composable () -> Unit) {
    // The content draws unpadded inside the shape.
    Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
        content()
    }
}
