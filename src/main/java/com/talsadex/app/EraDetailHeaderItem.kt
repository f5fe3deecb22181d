/*
 * Renders the fixed header of an era detail screen as a single lazy-list item. It shows a back
 * row, the era's name and period, and four labelled facts. It ends with a small SUB-ERAS caption
 * above a short spacer.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun EraDetailHeader(onBack: () -> Unit, era: HumanEra) {
    NativeBackRow(onBack)
    Text(era.name, color = Color(0xFF0D1A3B), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Text(era.period, color = Color(0xFF667085), fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))
    NativeFact("Defining shift", era.definingShift)
    NativeFact("What humans scale", era.scales)
    NativeFact("Main system", era.system)
    NativeFact("Information form", era.information)
    Spacer(Modifier.height(20.dp))
    // This item draws only the caption; it draws no sub-era entries itself.
    Text("SUB-ERAS", color = Color(0xFF667085), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}

