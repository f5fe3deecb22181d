/*
 * A bold "Placements" subheading at the default font size, unlike the 20 sp section titles.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val PlacementsHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Placements", fontWeight = FontWeight.Bold)
}
