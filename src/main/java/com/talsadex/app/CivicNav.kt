/*
 * Immutable value holding a title, subtitle and Compose vector icon.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CivicNav(val title: String, val subtitle: String, val icon: ImageVector)
