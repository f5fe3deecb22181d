/*
 * Loads the journey for the stored username and shows a progress bar until it arrives. It then
 * lists each kept milestone as a card, with a year or phase column beside a title and a
 * state-and-progress line. Filtering and sorting rerun on each composition, and the screen holds
 * no state of its own.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The citizen's selected milestones in life order: by phase order, then by start date. Abandoned
 * milestones are left out. The left column shows the start year, or the planned phase when no
 * start date is set.
 */
@Composable
fun JourneyTimelineDetail() {
    val data by rememberJourneyData(rememberBiodataValue("username", ""))
    val loaded = data ?: return LinearProgressIndicator(Modifier.fillMaxWidth())
    val milestones = loaded.selected.filter { it.state != "ABANDONED" }
        .sortedWith(compareBy<JourneyMilestone> { it.phaseOrder }.thenBy { it.startDate })
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (milestones.isEmpty()) Text("No milestones on your journey yet.", color = Color(0xFF667085), fontSize = 13.sp)
        milestones.forEach { m ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFF7F8FA)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A date of "2019-04-01" shows "2019". With a blank date, a phase such as
                    // "EARLY_ADULT" shows as "early adult".
                    Text(m.startDate.take(4).ifBlank { m.plannedPhase.replace('_', ' ').lowercase() }, Modifier.width(72.dp), color = Color(0xFF1266E9), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Column(Modifier.weight(1f)) {
                        // The instance label is shown instead of the title whenever it is not
                        // blank.
                        Text(m.instanceLabel.ifBlank { m.title }, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("${m.state.replace('_', ' ').lowercase()} · ${m.progress}%", color = Color(0xFF667085), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
