/*
 * Draws one tappable row of a phase list. Each call shows the phase's name, period and a development line clipped to two
 * lines, with a chevron at the end and a thin divider below. Tapping anywhere on the row passes
 * that phase to onPhase.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PhaseRow(phase: EraPhase, onPhase: (EraPhase) -> Unit) {
    // clickable comes before padding, so the 13.dp vertical padding counts as part of the tap
    // area.
    Row(Modifier.fillMaxWidth().clickable { onPhase(phase) }.padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left after the 20.dp icon, so long
        // text wraps instead of pushing the icon off the row.
        Column(Modifier.weight(1f)) {
            Text(phase.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(phase.period, color = Color(0xFF667085), fontSize = 10.sp)
            Spacer(Modifier.height(2.dp))
            Text(phase.development, color = Color(0xFF475467), fontSize = 11.sp, lineHeight = 15.sp, maxLines = 2)
        }
        Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = Color(0xFF98A2B3))
    }
    HorizontalDivider(color = Color(0xFFF0F1F3))
}

