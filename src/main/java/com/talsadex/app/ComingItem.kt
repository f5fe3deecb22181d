/*
 * Immutable value holding a title, subtitle, image string and Compose vector icon.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ComingItem(val title: String, val subtitle: String, val image: String, val icon: ImageVector)
