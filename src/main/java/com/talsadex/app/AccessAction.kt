/*
 * Describes an action with a title and icon; target defaults to the title and the service domain
 * to null.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AccessAction(
    val title: String,
    val icon: ImageVector,
    val target: String = title,
    val serviceDomain: String? = null,
)
