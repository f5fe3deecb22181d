/*
 * Draws a row label that names the linked service by its id rather than its title.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ActOpenServiceLabel(
    private val svc: ActLink,
) {
    @Composable
    fun RowScope.Content() {
        Text("Open ${svc.id} in Access")
    }
}
