package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LiveJourneyMilestones(
    open: (Entry) -> Unit,
    onAction: (String) -> Unit
) {
    val username = rememberBiodataValue("username", "")
    val dob = rememberBiodataValue("date_of_birth", "")
    // Null when the stored age is blank or not a whole number. localWindow receives that null
    // as-is.
    val age = rememberBiodataValue("age", "").toIntOrNull()
    // Keyed on username and dob, so changing either drops the old journey back to null and the
    // progress bar shows until the reload fills it. The error state is not keyed and survives the
    // change.
    val journeyState = remember(username, dob) { mutableStateOf<JourneyData?>(null) }
    val journey by journeyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val scope = rememberCoroutineScope()

    // Runs again whenever username or dob changes. The effect's own coroutine is cancelled on a
    // key change, but the remembered scope is passed through as well.
    LaunchedEffect(username, dob) { reloadJourney(username, scope, dob, journeyState, errorState) }

    Surface(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The blank-username check must stay ahead of the null check. Otherwise a missing
            // username would leave the progress bar up with no prompt.
            when {
                username.isBlank() -> Text("Add your profile username to load Journey.", color = Color(0xFF667085), fontSize = 13.sp)
                journey == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                else -> {
                    // journey is a delegated property, so Kotlin cannot smart-cast it to non-null
                    // here. That is why the safe calls stay even inside this branch.
                    val latestJourney = journey
                    val priority = latestJourney?.priorityMilestone
                    if (priority == null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Priority", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            // Without a priority, this button opens the milestone library so one
                            // can be picked.
                            IconButton(
                                onClick = { open(Entry("Milestone Library", "", Icons.Default.Add)) }
                            ) { Icon(Icons.Default.Add, null) }
                        }
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { openPriorityMilestone(open, priority) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(modifier = Modifier.size(52.dp), shape = CircleShape, color = Color(0xFFEAF2FF)) {
                                PriorityMilestoneIcon(priority)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Priority", color = Color(0xFF1266E9), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(priority.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                                Text(localWindow(priority, age).label, color = Color(0xFF667085), fontSize = 11.sp)
                            }
                            Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF98A2B3))
                        }
                    }
                    // The priority is removed before take(5), so up to five other cards still show
                    // when the priority is in the list. With no priority the comparison is against
                    // null.
                    val queue = journey?.recommended.orEmpty().filter { it.id != priority?.id }.take(5)
                    if (queue.isNotEmpty()) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(queue.size) { index ->
                                val milestone = queue[index]
                                Surface(
                                    modifier = Modifier
                                        .width(218.dp)
                                        .clickable { openJourneyMilestone(open, milestone) },
                                    shape = RoundedCornerShape(16.dp),
                                    color = Color(0xFFF7F9FC)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(10.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Surface(
                                            modifier = Modifier.size(44.dp),
                                            shape = CircleShape,
                                            color = Color(0xFFEEF4FF)
                                        ) { JourneyMilestoneIcon(milestone.category) }
                                        Spacer(Modifier.width(10.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                milestone.title,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 2
                                            )
                                            Text(
                                                localWindow(milestone, age).label,
                                                color = Color(0xFF6E7780),
                                                fontSize = 10.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Shown below whichever branch is active, including alongside the progress bar.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
    }
}

private fun openPriorityMilestone(open: (Entry) -> Unit, milestone: JourneyMilestone) {
    // Falls back to the milestone title when the instance label is empty or only whitespace.
    val title = milestone.instanceLabel.ifBlank { milestone.title }
    val icon = milestoneIcon(milestone.category)
    // Passes both ids so the opened screen can reach this milestone and its linked instance.
    open(Entry(title, "", icon, milestoneId = milestone.id, linkedInstanceId = milestone.instanceId))
}
