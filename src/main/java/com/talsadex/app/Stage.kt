/*
 * Immutable value pairing a stage name and note with a Compose vector icon.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.vector.ImageVector

data class Stage(
    val name: String,
    val note: String,
    val icon: ImageVector
)
