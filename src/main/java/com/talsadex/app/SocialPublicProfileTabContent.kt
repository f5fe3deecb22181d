/*
 * Draws four tabs for a public profile, all bound to one shared integer state, so that only the
 * tab whose index matches that state shows as selected.
 */
package com.talsadex.app

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * The caller owns tab. Indices 0 to 3 map to the four tabs in order, and a value outside that
 * range leaves none selected.
 */
internal class SocialPublicProfileTabContent(
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { Text("Publicaciones") },
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { Text("Guías") },
        )
        Tab(
            selected = tab.intValue == 2,
            onClick = { tab.intValue = 2 },
            text = { Text("Ilustraciones") },
        )
        Tab(
            selected = tab.intValue == 3,
            onClick = { tab.intValue = 3 },
            text = { Text("Reputación") },
        )
    }
}
