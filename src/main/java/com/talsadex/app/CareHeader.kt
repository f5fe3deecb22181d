/*
 * Same 20 sp bold title style as Assistance, here reading "Care" and shaped as lazy-list item
 * content.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val CareHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Care", fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
