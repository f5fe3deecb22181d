/*
 * Draws one community guide as a rounded card: a route heading from start to end, a metadata line,
 * the numbered steps and an optional note. It reads only the guide it is given and keeps no state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One shared guide of Community Directions: its places, mode, numbered steps and who wrote it. */
@Composable
internal fun GuideItem(guide: CommunityGuide) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F8FA)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${guide.start} → ${guide.end}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Mode is lowercased and then capitalised, so "WALK" shows as "Walk". Blank parts
            // among mode, status and author are dropped before joining, so a guide with no status
            // reads "Walk · author" with no empty separator.
            Text(
                listOf(guide.mode.lowercase().replaceFirstChar { it.uppercase() }, guide.status, guide.author)
                    .filter(String::isNotBlank).joinToString(" · "),
                fontSize = 11.sp,
                color = Color(0xFF667085),
            )
            // Steps are numbered from 1 by list index; an empty list shows none.
            guide.steps.forEachIndexed { index, step -> Text("${index + 1}. $step", fontSize = 13.sp) }
            if (guide.note.isNotBlank()) Text(guide.note, fontSize = 11.sp, color = Color(0xFF667085))
        }
    }
}
