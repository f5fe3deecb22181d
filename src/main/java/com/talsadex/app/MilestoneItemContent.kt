/*
 * Renders a horizontal, lazily composed strip of fixed-width milestone cards, one for each entry
 * in choices. Each card offers two actions. A prioritize button calls CitizenJourneyApi.prioritize
 * in a coroutine on the caller's scope, then writes the returned JourneyData into dataState or the
 * exception message into errorState. A clickable title builds an Entry and passes it to openEntry.
 * The caller owns both state holders, so anything reading them recomposes after a prioritization.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * choices is read by index, so an empty list gives an empty row; localAge is only passed on to
 * localWindow.
 */
@Composable internal fun MilestoneGrid(choices: List<JourneyMilestone>, localAge: Int?, userName: String, birthday: String?, scope: CoroutineScope, dataState: MutableState<JourneyData>, errorState: MutableState<String?>, onAction: (String) -> Unit, openEntry: (Entry) -> Unit) {
    LazyRow {
        items(choices.size) { index ->
            val milestone = choices[index]
            Surface(modifier = Modifier.width(150.dp), shape = RoundedCornerShape(16.dp), color = Color(0xFFF7F8FA)) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(milestoneIcon(milestone.category), contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF1266E9))
                        Spacer(Modifier.weight(1f))
                        // On success the returned JourneyData replaces the whole state before
                        // onAction receives a message built from the milestone title; on failure
                        // errorState gets the throwable's message, which may be null.
                        IconButton(onClick = { scope.launch { runCatching { CitizenJourneyApi.prioritize(userName, milestone.id, milestone.instanceId, birthday.orEmpty()) }.onSuccess { dataState.value = it; onAction("${milestone.title} is now priority") }.onFailure { errorState.value = it.message } } }, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.TrendingUp, contentDescription = "Prioritize milestone") }
                    }
                    // The entry uses instanceLabel unless it is blank, in which case the title is
                    // used, and it carries both the milestone id and the instance id.
                    Text(milestone.title, maxLines = 2, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { openEntry(Entry(milestone.instanceLabel.ifBlank { milestone.title }, "", milestoneIcon(milestone.category), milestoneId = milestone.id, milestoneInstanceId = milestone.instanceId)) })
                    val windowLabel = localWindow(milestone, localAge).label
                    Text(windowLabel, color = Color(0xFF667085), fontSize = 10.sp)
                }
            }
        }
    }
}
