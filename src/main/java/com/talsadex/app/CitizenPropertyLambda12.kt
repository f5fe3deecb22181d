/*
 * Defines a reusable no-argument composable that draws the standard refresh icon tinted
 * PropertyBlue, labelled "Refresh" for accessibility services.
 */
package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val citizenPropertyLambda12: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh",
        tint = PropertyBlue,
    )
}
