package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * A journey item opened by its title. "Current Journey" is the priority milestone; any other
 * title is the milestone of that title, the citizen's own copy before the catalog's.
 */
@Composable
fun JourneyItemDetail(entry: Entry, onAction: (String) -> Unit) {
    val data by rememberJourneyData(rememberBiodataValue("username", ""))
    val loaded = data ?: return LinearProgressIndicator(Modifier.fillMaxWidth())
    val milestone = if (entry.title == "Current Journey") loaded.priorityMilestone
    else loaded.selected.firstOrNull { it.title.equals(entry.title, ignoreCase = true) }
        ?: loaded.catalog.firstOrNull { it.title.equals(entry.title, ignoreCase = true) }
    if (milestone == null) Text("${entry.title} is not part of your journey yet.", color = Color(0xFF667085), fontSize = 13.sp)
    else JourneyMilestoneDetailScreen(milestone.id, milestone.instanceId, onAction)
}
