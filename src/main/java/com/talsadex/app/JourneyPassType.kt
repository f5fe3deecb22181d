/*
 * Immutable record of a pass type's title, domain, Compose icon and two colours, visible only
 * within this module.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class JourneyPassType(
    val title: String,
    val domain: String,
    val icon: ImageVector,
    val start: Color,
    val end: Color,
)
