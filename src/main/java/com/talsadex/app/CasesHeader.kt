/*
 * Shows the 20 sp "Cases" title, then an 11 sp note that one Case_ID carries across Social Affairs
 * and authorized interagency handoffs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope receiver lets this be handed straight to a lazy list's item call.
 */
internal val CasesHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Cases", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(
        "The same Case_ID continues across Social Affairs and authorized interagency handoffs.",
        color = Color(0xFF667085),
        fontSize = 11.sp
    )
}
