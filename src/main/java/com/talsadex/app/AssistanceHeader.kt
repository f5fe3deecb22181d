/*
 * A 20 sp bold "Assistance" title, typed as lazy-list item content so a LazyColumn item call can
 * take it directly.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val AssistanceHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Assistance", fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
