/*
 * A bold "Visits" subheading at the default size, matching Placements rather than the 20 sp
 * titles.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val VisitsHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Visits", fontWeight = FontWeight.Bold)
}
