/*
 * Defines a reusable no-argument composable that draws the standard close icon, labelled "Close"
 * for accessibility services.
 */
package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val citizenPropertyLambda1: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Close")
}
