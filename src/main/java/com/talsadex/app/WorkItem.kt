/*
 * Groups two text strings with a Compose vector icon and its tint color.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class WorkItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
)
