package com.talsadex.app

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Shows the detail screen for one journey milestone: its header, date pickers,
// foundations, choice groups, progress and steps.
@Composable
fun JourneyMilestoneDetailScreen(
    milestoneId: String,
    instanceId: String = "",
    onAction: (String) -> Unit
) {
    val username = rememberBiodataValue("username", "")
    val dateOfBirth = rememberBiodataValue("date_of_birth", "")
    // Age is null when the stored value is not an integer, for example the "" default. localWindow
    // receives that null as-is.
    val age = rememberBiodataValue("age", "").toIntOrNull()
    // Both keys and the effect below share the same inputs, so changing the user, birth date,
    // milestone or instance resets the data to null. The screen then shows the loading bar instead
    // of a stale milestone. Errors are not keyed and survive these resets.
    val dataState = remember(milestoneId, username, dateOfBirth, instanceId) { mutableStateOf<JourneyData?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This reloads whenever any of the four inputs changes. The remembered scope is handed on so
    // that later writes to the data and error state happen in this screen's coroutine scope.
    LaunchedEffect(username, dateOfBirth, milestoneId, instanceId) {
        reloadJourney(
            username = username,
            scope = scope,
            dateOfBirth = dateOfBirth,
            dataState = dataState,
            errorState = errorState
        )
    }
    val data = dataState.value
    // With an instance id, only selected milestones are searched, because catalog entries are
    // matched by id alone. Without one, the selected copy wins over the catalog entry, so user
    // state such as dates and steps is shown when it exists.
    val milestone = if (data == null) {
        null
    } else if (instanceId.isNotBlank()) {
        data.selected.firstOrNull { it.instanceId == instanceId }
    } else {
        data.selected.firstOrNull { it.id == milestoneId } ?: data.catalog.firstOrNull { it.id == milestoneId }
    }
    // A loaded journey that has no matching milestone also lands here. Without an error, that case
    // keeps showing the indeterminate bar.
    if (milestone == null) {
        val err = errorState.value
        if (err != null) {
            Text(err, color = MaterialTheme.colorScheme.error)
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        return
    }
    // The window label feeds the header meta line. A blank label is skipped there.
    val window = localWindow(milestone, age)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(milestoneIcon(milestone.category), null, Modifier.size(20.dp), Color(0xFF1266E9))
            Spacer(Modifier.width(8.dp))
            // When both bounds are equal they collapse to one number. For example, 25 and 25 give
            // "Ideal 25", while 25 and 30 give "Ideal 25–30". If either bound is missing, the
            // header falls back to earliest ("From 18"), or to null when that is missing too.
            val metaIdeal = when {
                milestone.idealFrom != null && milestone.idealTo != null && milestone.idealFrom == milestone.idealTo ->
                    "Ideal ${milestone.idealFrom}"
                milestone.idealFrom != null && milestone.idealTo != null ->
                    "Ideal ${milestone.idealFrom}–${milestone.idealTo}"
                else -> milestone.earliest?.let { "From $it" }
            }
            // A blank window label and a null ideal are dropped, so no empty segment or doubled
            // separator appears. An example result is "Priority · Ideal 25–30".
            val meta = listOfNotNull(
                if (milestone.priority == "FOCUS") "Priority" else null,
                window.label.ifBlank { null },
                metaIdeal
            ).joinToString(" · ")
            Text(
                meta,
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                color = Color(0xFF667085),
                fontWeight = FontWeight.Medium
            )
            // The Focus button is hidden once the milestone already has FOCUS priority.
            if (milestone.priority != "FOCUS") {
                TextButton(onClick = {
                    focusMilestone(
                        scope = scope,
                        username = username,
                        milestone = milestone,
                        dateOfBirth = dateOfBirth,
                        onAction = onAction,
                        dataState = dataState,
                        errorState = errorState
                    )
                }) { Text("Focus on this") }
            }
        }
        // The add button appears only while the milestone is not selected. The dates, foundations,
        // progress, steps and actions below appear only once it is selected.
        if (milestone.selected.not()) {
            Button(
                onClick = {
                    addMilestone(
                        scope = scope,
                        username = username,
                        milestone = milestone,
                        dateOfBirth = dateOfBirth,
                        onAction = onAction,
                        dataState = dataState,
                        errorState = errorState
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Add to Focus")
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFF7F8FA)
        ) {
            Column(
                modifier = androidx.compose.ui.Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = milestone.tier,
                        fontSize = 10.sp,
                        color = Color(0xFF1266E9),
                        fontWeight = FontWeight.Bold
                    )
                    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.weight(1f))
                    // This differs from the header text: a single value reads "Ideal age 25", and
                    // there is no fallback to earliest. The empty string hides the label below.
                    val idealRange = when {
                        milestone.idealFrom != null && milestone.idealTo != null && milestone.idealFrom == milestone.idealTo ->
                            "Ideal age ${milestone.idealFrom}"
                        milestone.idealFrom != null && milestone.idealTo != null ->
                            "Ideal ${milestone.idealFrom}–${milestone.idealTo}"
                        else -> ""
                    }
                    if (idealRange.isNotBlank()) {
                        Text(
                            text = idealRange,
                            fontSize = 10.sp,
                            color = Color(0xFF667085)
                        )
                    }
                }
                if (milestone.completionStandard.isNotBlank()) {
                    Text(
                        text = "Done when",
                        fontSize = 10.sp,
                        color = Color(0xFF475467),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = milestone.completionStandard,
                        fontSize = 12.sp,
                        color = Color(0xFF202124),
                        lineHeight = 16.sp
                    )
                }
                if (milestone.evidenceHint.isNotBlank()) {
                    Text(
                        text = "Evidence " + "·" + " " + milestone.evidenceHint,
                        fontSize = 10.sp,
                        color = Color(0xFF667085)
                    )
                }
            }
        }
        if (milestone.selected) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.DateRange, null, Modifier.size(18.dp), Color(0xFF667085))
                PeriodDateButton(
                    label = "Start",
                    date = milestone.startDate,
                    onDateChange = { date ->
                        setStartDate(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState,
                            date = date
                        )
                    },
                    onClear = {
                        clearStartDate(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState
                        )
                    }
                )
                Icon(Icons.Default.ArrowForward, null, Modifier.size(14.dp), Color(0xFF98A2B3))
                PeriodDateButton(
                    label = "End",
                    date = milestone.endDate,
                    ongoing = milestone.durationMode == "ONGOING_OR_RANGE",
                    onDateChange = { date ->
                        setEndDate(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState,
                            date = date
                        )
                    },
                    onClear = {
                        clearEndDate(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState
                        )
                    }
                )
            }
            if (milestone.foundations.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(milestone.foundations.size) { index ->
                        milestone.foundationChip(index)
                    }
                }
            }
        }
        // Choice groups are shown whether or not the milestone is selected.
        for (choice in milestone.choices) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = choice.label,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF202124)
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(choice.options.size) { index ->
                        choice.choiceOption(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState,
                            index = index
                        )
                    }
                }
            }
        }
        if (milestone.selected) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Progress is a percentage from 0 to 100, and the indicator takes a fraction from
                // 0 to 1. For example, 40 becomes 0.4f.
                LinearProgressIndicator(
                    progress = { milestone.progress / 100f },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(10.dp))
                Text("${milestone.progress}%", fontSize = 11.sp, color = Color(0xFF667085))
            }
            milestone.steps.forEachIndexed { index, step ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = if (step.complete) Color(0xFFF3F8F4) else Color(0xFFF7F8FA)
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable{
                                // toggleStep runs in a coroutine from the remembered scope. That
                                // scope is cancelled when this screen leaves composition, which
                                // can stop an unfinished toggle.
                                scope.launch {
                                    toggleStep(
                                        username = username,
                                        milestone = milestone,
                                        step = step,
                                        dateOfBirth = dateOfBirth,
                                        dataState = dataState,
                                        errorState = errorState
                                    )
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            Modifier.size(28.dp),
                            shape = CircleShape,
                            color = if (step.complete) Color(0xFF1266E9) else Color.White,
                            border = BorderStroke(1.dp, if (step.complete) Color(0xFF1266E9) else Color(0xFFD0D5DD))
                        ) {
                            // The index is zero-based, taken from forEachIndexed.
                            step.stepNumber(index)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(step.title, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Plan and Done are not given errorState, unlike the other actions on this screen.
                OutlinedButton(
                    onClick = {
                        planMilestone(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            onAction = onAction,
                            dataState = dataState
                        )
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Plan")
                }
                // Milestones in ONGOING_OR_RANGE mode have no Done button, so they can only be
                // planned here.
                if (milestone.durationMode != "ONGOING_OR_RANGE") {
                    Button(
                        onClick = {
                            completeMilestone(
                                scope = scope,
                                username = username,
                                milestone = milestone,
                                dateOfBirth = dateOfBirth,
                                onAction = onAction,
                                dataState = dataState
                            )
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Done")
                    }
                }
            }
            if (milestone.repeatable) {
                TextButton(
                    onClick = {
                        repeatMilestone(
                            scope = scope,
                            username = username,
                            milestone = milestone,
                            dateOfBirth = dateOfBirth,
                            onAction = onAction,
                            dataState = dataState,
                            errorState = errorState
                        )
                    },
                    modifier = Modifier.align(Alignment.End)
                ) { Text("Log this again") }
            }
        }
        // Milestones with the NO_EXTRA_GATE code show no feasibility note.
        if (milestone.feasibility.code != "NO_EXTRA_GATE") {
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Default.Info,
                    null,
                    Modifier.size(16.dp),
                    Color(0xFF98A2B3)
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    milestone.feasibility.label,
                    fontSize = 11.sp,
                    color = Color(0xFF667085)
                )
            }
        }
        // This shows errors from actions taken after the milestone has loaded. Because errorState
        // is not reset by reloads, a past error stays visible until something clears it.
        val err = errorState.value
        if (err != null) {
            Text(
                err,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }
    }
}
