/*
 * Renders the Citizen Journey milestone screens in Compose: a searchable two-column library, a
 * detail view for one milestone or one logged instance, and a compact card with the priority
 * milestone and a short queue of recommendations. Each screen reads username, date of birth and
 * sometimes age through rememberBiodataValue. It keeps its own JourneyData and error state, keyed
 * on those values, and fills them through reloadJourney, which fetches with CitizenJourneyApi.get
 * in the screen's remembered coroutine scope. User actions hand the same two states to helpers or
 * API calls. Where the shown code handles the reply, a success replaces the whole journey and a
 * failure writes the error state. localWindow, milestoneTiming and milestoneIcon turn a
 * milestone's age bounds and category into the labels and icons the cards show.
 */
package com.talsadex.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Gives null when the key is absent or holds JSON null. Otherwise it reads the value as a trimmed
 * string and parses it, so a number and a numeric string both work: 42 or " 42 " give 42, while
 * 4.5 or "abc" give null.
 */
internal fun JSONObject.nullInt(key: String): Int? =
    if (!has(key) || isNull(key)) null else optString(key, "").trim().toIntOrNull()

/**
 * Exposes the journey as read-only state that starts as null and fills once the fetch succeeds. A
 * blank username never fetches, and a failed fetch leaves the value null, because there is no
 * error state to report it to.
 */
@Composable
fun rememberJourneyData(username: String): State<JourneyData?> {
    val dob = rememberBiodataValue("date_of_birth", "")
    // Keyed on username and date of birth, so changing either gives a new null state, and the
    // effect below then fetches again for the new pair.
    val state = remember(username, dob) { mutableStateOf<JourneyData?>(null) }
    LaunchedEffect(username, dob) {
        if (username.isBlank()) return@LaunchedEffect
        // A late answer from an older fetch writes into the state object it captured, which is no
        // longer remembered, so it cannot overwrite data for the new keys.
        runCatching { CitizenJourneyApi.get(username, dob) }
            .onSuccess { state.value = it }
    }
    return state
}

/**
 * Builds the one-line age summary for library cards from whichever bounds are set, joined with " ·
 * ". For example, prepareFrom 16, idealFrom 18, idealTo 25 and latest 30 give "prepare 16 · ideal
 * 18–25 · latest comfortable 30".
 */
private fun milestoneTiming(m: JourneyMilestone): String {
    val parts = mutableListOf<String>()
    m.prepareFrom?.let { parts += "prepare $it" }
    // The earliest age is shown only when the ideal range lacks an end. With idealFrom 18 and
    // idealTo 18 the text is "ideal 18", and with idealTo null an earliest of 16 gives "from 16".
    if (m.idealFrom != null && m.idealTo != null) {
        parts += if (m.idealFrom == m.idealTo) "ideal ${m.idealFrom}" else "ideal ${m.idealFrom}–${m.idealTo}"
    } else {
        m.earliest?.let { parts += "from $it" }
    }
    m.latest?.let { parts += "latest comfortable $it" }
    m.hardMax?.let { parts += "hard max $it" }
    val joined = parts.joinToString(" · ")
    // With no bounds at all the list is empty and joins to "", which becomes the no-restriction
    // text.
    return joined.ifBlank { "No age restriction" }
}

/**
 * A rounded pill label. emphasized switches both the fill and the text colour, and callers set it
 * for selected milestones and for foundation chips.
 */
@Composable
private fun JourneyStatusBadge(label: String, emphasized: Boolean = false) {
    Surface(
        color = if (emphasized) Color(0xFFEAF2FF) else Color(0xFFF3F4F6),
        shape = RoundedCornerShape(20.dp),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            color = if (emphasized) Color(0xFF1266E9) else Color(0xFF475467),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Picks an icon by case-insensitive substring search of the category, and the first matching
 * branch wins, so the order of branches matters. "Home Finance" gets the home icon rather than the
 * wallet, and "Family Business" gets the child icon rather than work. A category that matches
 * nothing, including an empty one, gets the flag.
 */
internal fun milestoneIcon(category: String): ImageVector {
    // A substring test, so "Responsibil" below matches both "Responsibility" and
    // "Responsibilities".
    fun has(word: String) = category.contains(word, ignoreCase = true)
    return when {
        has("Housing") || has("Household") || has("Home") ||
            has("Residence") || has("Property") -> Icons.Default.Home

        has("Vehicle") || has("Mobility") -> Icons.Default.DirectionsCar
        has("Marriage") || has("Relationship") || has("Partner") -> Icons.Default.Favorite
        has("Children") || has("Family") || has("Dependant") -> Icons.Default.ChildCare
        has("Education") || has("Qualification") || has("Skill") -> Icons.Default.School
        has("Travel") -> Icons.Default.Flight
        has("Health") || has("Fitness") -> Icons.Default.FitnessCenter
        has("Retirement") || has("Estate") || has("Savings") || has("Investment") ||
            has("Credit") || has("Finance") || has("Money") || has("Asset") ||
            has("Insurance") || has("Income") -> Icons.Default.AccountBalanceWallet

        has("Employment") || has("Entrepreneur") || has("Business") || has("Work") -> Icons.Default.Work
        has("Identity") || has("Legal") || has("Responsibil") -> Icons.Default.Gavel
        has("Collection") || has("Project") -> Icons.Default.CollectionsBookmark
        else -> Icons.Default.Flag
    }
}

/**
 * The journey milestone library screen: the search field, the error and
 * loading states, and the grid of milestone cards.
 */
@Composable
fun JourneyMilestoneLibraryScreen(
    onAction: (String) -> Unit,
    username: String? = null,
    open: (Entry) -> Unit
) {
    // The profile username from biodata, not the username parameter, drives the load and the Add
    // and Log actions on each card. The parameter is only passed along to the cards.
    val currentProfileUsername = rememberBiodataValue("username", "")
    val dob = rememberBiodataValue("date_of_birth", "")
    // Keyed on username and date of birth, so changing either drops the loaded data and any old
    // error and shows the progress bar until the next load.
    val data = remember(currentProfileUsername, dob) { mutableStateOf<JourneyData?>(null) }
    // Not keyed, so the search text survives a change of user or birth date while the data
    // reloads.
    val query = remember { mutableStateOf("") }
    // Shares the data's keys, so an old error disappears together with the old journey.
    val error = remember(currentProfileUsername, dob) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // reloadJourney launches its own job in scope and returns at once. A fetch therefore keeps
    // running after the keys change, but it writes into the states it was given, which are no
    // longer remembered.
    LaunchedEffect(currentProfileUsername, dob) { reloadJourney(currentProfileUsername, scope, dob, data, error) }
    val current = data.value
    // The blank check comes after the effect is declared, and reloadJourney also skips blank
    // usernames, so nothing is fetched for them.
    if (currentProfileUsername.isBlank()) return Text("Add your profile username first.")
    // A failed load leaves data null but sets the error, so the message takes the place of the
    // progress bar. With neither data nor error, the load is still running.
    if (current == null) {
        val message = error.value
        if (message != null) Text(message, color = MaterialTheme.colorScheme.error) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        return
    }
    // A blank query keeps every catalog entry. Otherwise a case-insensitive match on title or
    // category keeps it, so "edu" keeps a milestone whose category is "Education". The query is
    // used as typed, so spaces around it must match as well.
    val visibleMilestones = current.catalog.filter {
        query.value.isBlank() ||
            it.title.contains(query.value, ignoreCase = true) ||
            it.category.contains(query.value, ignoreCase = true)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TalsadexTextField(
            query.value,
            { query.value = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Search milestones") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(22.dp)
        )
        Spacer(Modifier.height(12.dp))
        // Lays the cards out two per row. For example, five milestones make rows of 2, 2 and 1.
        visibleMilestones.chunked(2).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { milestone ->
                    val window = localWindow(milestone, rememberBiodataValue("age", "").toIntOrNull())
                    // The card body opens the detail screen, while the Add or Log link inside it
                    // has its own clickable, which takes taps on the link. Age is read here for
                    // each card and feeds localWindow, so a card can show a client-side window
                    // label when the server asks for birthday verification.
                    Surface(Modifier.weight(1f).height(142.dp).padding(bottom = 10.dp).clickable { openJourneyMilestone(open, milestone) }, RoundedCornerShape(18.dp), color = Color(if (milestone.selected) 0xFFF1F6FF else 0xFFF7F8FA)) { LibraryCardContent(milestone, window, scope, currentProfileUsername, dob, current, username, data, onAction, error) }
                }
                // Keeps a lone card in the last row at half width
                if (rowItems.size < 2) Spacer(Modifier.weight(1f))
            }
        }
        // Once data is loaded, failures from card actions appear here under the grid, because the
        // null-data branch above no longer applies.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
}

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
    // Null when the age is blank or not a number, and localWindow then returns the server's window
    // unchanged.
    val age = rememberBiodataValue("age", "").toIntOrNull()
    // Both keys and the effect below share the same inputs, so changing the user, birth date,
    // milestone or instance resets the data to null. The screen then shows the loading bar instead
    // of a stale milestone or an old error.
    val dataState = remember(milestoneId, username, dateOfBirth, instanceId) { mutableStateOf<JourneyData?>(null) }
    val errorState = remember(milestoneId, username, dateOfBirth, instanceId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(username, dateOfBirth, milestoneId, instanceId) {
        reloadJourney(
            username = username,
            scope = scope,
            dob = dateOfBirth,
            dataState = dataState,
            errorState = errorState
        )
    }
    val data = dataState.value
    // With an instance id, only the selected instances are searched, so a deleted instance finds
    // nothing and shows the not-found text. Without one, a selected copy is preferred to the
    // catalog entry, so its dates, steps and progress show. For a repeatable milestone with
    // several copies, the first copy in selected order is used.
    val milestone = if (data == null) {
        null
    } else if (instanceId.isNotBlank()) {
        data.selected.firstOrNull { it.instanceId == instanceId }
    } else {
        data.selected.firstOrNull { it.id == milestoneId } ?: data.catalog.firstOrNull { it.id == milestoneId }
    }
    // A loaded journey that has no matching milestone also lands here. Without an error, that case
    // shows a not-found message instead of the indeterminate bar.
    if (milestone == null) {
        val err = errorState.value
        if (err != null) {
            Text(err, color = MaterialTheme.colorScheme.error)
        } else if (data != null) {
            Text("This milestone is no longer in your journey.", color = Color(0xFF667085))
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        return
    }
    // Computed once and used for the label in the header row below.
    val window = localWindow(milestone, age)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(milestoneIcon(milestone.category), null, Modifier.size(20.dp), Color(0xFF1266E9))
            Spacer(Modifier.width(8.dp))
            // Follows the same ideal rules as milestoneTiming, but capitalised. It falls back to
            // "From earliest", or to null, which listOfNotNull drops.
            val metaIdeal = when {
                milestone.idealFrom != null && milestone.idealTo != null && milestone.idealFrom == milestone.idealTo ->
                    "Ideal ${milestone.idealFrom}"
                milestone.idealFrom != null && milestone.idealTo != null ->
                    "Ideal ${milestone.idealFrom}–${milestone.idealTo}"
                else -> milestone.earliest?.let { "From $it" }
            }
            // Joins the parts that are present. A FOCUS milestone labelled "Best time now" with
            // ideal 18–25 gives "Priority · Best time now · Ideal 18–25", and a blank window label
            // is dropped rather than left as an empty segment.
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
            // Hidden once the milestone has priority FOCUS. prioritizeMilestone receives the
            // screen's data and error states and onAction, so whatever it reports lands on this
            // screen.
            if (milestone.priority != "FOCUS") {
                TextButton(onClick = {
                    scope.launch { prioritizeMilestone(
                        username = username,
                        milestone = milestone,
                        dob = dateOfBirth,
                        onAction = onAction,
                        dataState = dataState,
                        errorState = errorState
                    ) }
                }) { Text("Focus on this") }
            }
        }
        // Only a catalog entry that is not yet selected offers this. The button reads "Add to
        // Focus", but it calls selectMilestone, the same call as the library card's Add link.
        if (milestone.selected.not()) {
            Button(
                onClick = {
                    scope.launch { selectMilestone(
                        username = username,
                        milestone = milestone,
                        dob = dateOfBirth,
                        onAction = onAction,
                        dataState = dataState,
                        errorState = errorState
                    ) }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Add to Focus")
            }
        }
        // The tier and standards card is shown for every milestone, selected or not.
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
                    // Unlike metaIdeal, there is no fallback to the earliest age. Without both
                    // ideal ends the text is empty and is not drawn.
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
                // A blank completion standard hides both the heading and the body, and a blank
                // evidence hint below hides its line.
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
        // Dates and foundations belong to a selected instance, so a catalog-only entry shows
        // neither.
        if (milestone.selected) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.DateRange, null, Modifier.size(18.dp), Color(0xFF667085))
                // Picked dates arrive as yyyy-MM-dd strings from PeriodDateButton. Setting and
                // clearing the start each run in a coroutine launched here and write into this
                // screen's states.
                PeriodDateButton(
                    label = "Start",
                    value = milestone.startDate,
                    onDateSelected = { date ->
                        scope.launch { setMilestonePeriod(
                            username = username,
                            milestone = milestone,
                            dob = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState,
                            picked = date
                        ) }
                    },
                    onClear = {
                        scope.launch { clearMilestonePeriod(
                            username = username,
                            milestone = milestone,
                            dob = dateOfBirth,
                            dataState = dataState,
                            errorState = errorState
                        ) }
                    }
                )
                Icon(Icons.Default.ArrowForward, null, Modifier.size(14.dp), Color(0xFF98A2B3))
                // For the ONGOING_OR_RANGE mode an empty end date reads "Ongoing" instead of
                // "End". setEndDate and clearEndDate take the scope themselves rather than being
                // wrapped in a launch here.
                PeriodDateButton(
                    label = "End",
                    value = milestone.endDate,
                    ongoingWhenEmpty = milestone.durationMode == "ONGOING_OR_RANGE",
                    onDateSelected = { date ->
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
                    // Index-based items, so each chip reads its foundation by position in the
                    // list.
                    items(milestone.foundations.size) { index ->
                        milestone.foundationChip(index)
                    }
                }
            }
        }
        // Choice groups render whether or not the milestone is selected. Each chip sends the
        // milestone id and the instance id, which may be blank for a catalog entry.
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
        // Progress comes as a whole percentage, for example 40 fills the bar to 0.4 and shows
        // "40%".
        if (milestone.selected) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LinearProgressIndicator(
                    progress = { milestone.progress / 100f },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(10.dp))
                Text("${milestone.progress}%", fontSize = 11.sp, color = Color(0xFF667085))
            }
            // Tapping anywhere on a step row launches toggleStep with that step. The row's look
            // only changes when the screen's data state changes.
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
                            // Passes the list index, which stepNumber shows one-based.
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
                // Plan and Done take equal weight. For ONGOING_OR_RANGE, Done is not added, so
                // Plan takes the whole row.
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
                // The same mode that shows "Ongoing" for an empty end date also has no Done
                // button.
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
            // Offered only for a selected, repeatable milestone. addMilestoneInstance gets the
            // same states, as does the library card's Log link.
            if (milestone.repeatable) {
                TextButton(
                    onClick = {
                        scope.launch { addMilestoneInstance(
                            username = username,
                            milestone = milestone,
                            dob = dateOfBirth,
                            onAction = onAction,
                            dataState = dataState,
                            errorState = errorState
                        ) }
                    },
                    modifier = Modifier.align(Alignment.End)
                ) { Text("Log this again") }
            }
            // Proof, updates and deletion of this instance; each answer is the whole journey again.
            DetailSection("Verification", "Milestone evidence lives only under this milestone and follows the lightweight Citizen Journey model.", JourneyTheme.Info) {
                // The instance id is passed as journeyId and the username as callerUid. Each
                // JourneyUpdate the panel reports is posted with addUpdate. On success the
                // returned journey replaces the data and the title goes to onAction, and on
                // failure the message goes to the error state. Panel errors write the same state.
                JourneyMilestoneActionPanel(milestone.instanceId, milestone, username, { update ->
                    scope.launch { runCatching { CitizenJourneyApi.addUpdate(username, milestone.instanceId, update.title, update.body, update.icon) }.onSuccess { dataState.value = it; onAction(update.title) }.onFailure { errorState.value = it.message } }
                }, { message -> errorState.value = message })
            }
            // The section lists the timeline of the milestone picked above, which can be a
            // selected instance.
            DetailSection("Milestone timeline", "Every update, evidence item, and verification decision is scoped to this milestone.", JourneyTheme.Success) { OwnTimeline(milestone.timeline) }
            // Keyed on the instance id, so moving to another instance starts with the dialog
            // closed.
            val showDelete = remember(milestone.instanceId) { mutableStateOf(false) }
            DetailSection("Danger zone", "Delete only when this milestone was created in error. Keep it if shared proof or updates already reference it.", JourneyTheme.Danger) {
                // Only opens the confirmation dialog. The delete itself runs from the dialog's
                // confirm action below.
                Button(onClick = { showDelete.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Delete milestone" }, colors = ButtonDefaults.buttonColors(containerColor = JourneyTheme.Danger, contentColor = Color.White), shape = JourneyTheme.ButtonShape) { Text("Delete milestone", fontWeight = FontWeight.Black) }
            }
            // The dialog closes on either answer; a deleted instance leaves the journey, with a message.
            if (showDelete.value) DeleteDialog("Delete milestone?", "This can hide the milestone from future views in the local prototype. Use only for mistakes or duplicates.", "Delete", { showDelete.value = false }) {
                scope.launch {
                    // The delete sends both ids and the date of birth. A failure without a message
                    // falls back to a fixed text.
                    runCatching { CitizenJourneyApi.deleteMilestone(username, dateOfBirth, milestone.id, milestone.instanceId) }.onSuccess { dataState.value = it; onAction("${milestone.title} deleted") }.onFailure { errorState.value = it.message ?: "Unable to delete milestone." }
                    // Set after the request finishes, whatever its outcome, so the dialog stays on
                    // screen while the delete is in flight.
                    showDelete.value = false
                }
            }
        }
        // The feasibility note is hidden only for the NO_EXTRA_GATE code. Any other code shows its
        // label with an info icon.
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
        // Errors from every action on this screen collect here, at the bottom of the column.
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

// Recomputes the window from the person's age when the server asks for birthday verification.
internal fun localWindow(m: JourneyMilestone, age: Int?): JourneyWindow {
    // Without a known age, or when the server sent any code other than VERIFY_BIRTHDAY, the
    // server's window is returned as is.
    if (age == null || m.window.code != "VERIFY_BIRTHDAY") return m.window
    // Checks run from the latest limit down, and the first match wins. With prepareFrom 16,
    // earliest 18, ideal 20–25, latest 30 and hardMax 35: age 40 is no longer eligible, 32 is past
    // recommended, 27 is narrowing, 22 is best time, 19 is ready, 17 is prepare now, and 12 is
    // upcoming with "Preparation opens at age 16".
    return when {
        // The limit type is lowercased into the sentence, so a type of "LEGAL" reads "A genuine
        // legal cutoff applies."
        m.hardMax != null && age > m.hardMax -> JourneyWindow("NO_LONGER_ELIGIBLE", "No longer eligible", 100, "A genuine ${m.hardLimitType.lowercase()} cutoff applies.")
        m.latest != null && age > m.latest -> JourneyWindow("PAST_RECOMMENDED", "Past recommended window", 95, "Still reviewable unless a separate hard rule applies.")
        m.idealTo != null && age > m.idealTo -> JourneyWindow("WINDOW_NARROWING", "Window narrowing", 90, "Act soon or review constraints before the preferred window closes.")
        m.idealFrom != null && m.idealTo != null && age in m.idealFrom..m.idealTo -> JourneyWindow("BEST_TIME_NOW", "Best time now", 85, "Inside the preferred planning window.")
        m.earliest != null && age >= m.earliest -> JourneyWindow("READY_NOW", "Ready now", 75, "Age-feasible now; other eligibility rules may still apply.")
        m.prepareFrom != null && age >= m.prepareFrom -> JourneyWindow("PREPARE_NOW", "Prepare now", 65, "Start prerequisite work now so this opportunity is not missed.")
        m.prepareFrom != null -> JourneyWindow("UPCOMING", "Upcoming", 40, "Preparation opens at age ${m.prepareFrom}.")
        // Reached only below every bound checked above. The message uses earliest when set, else
        // idealFrom. With only idealFrom 20, age 15 gives "Opens at age 20", while age 22 falls
        // through to "Available", since idealTo is missing.
        m.earliest != null || (m.idealFrom != null && age < m.idealFrom) -> JourneyWindow("UPCOMING", "Upcoming", 40, "Opens at age ${m.earliest ?: m.idealFrom}.")
        else -> JourneyWindow("OPEN", "Available", 40, "No age window restricts this milestone.")
    }
}

/**
 * Shows a yyyy-MM-dd string as abbreviated month, day and year, with the month name in the default
 * locale. A blank value gives an empty string, and a value that fails to parse is shown unchanged.
 */
private fun displayDate(raw: String): String = if (raw.isBlank()) "" else runCatching { LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("MMM d, yyyy")) }.getOrDefault(raw)

/**
 * A date button with an optional clear icon. The picker opens on the current value, or on today
 * when the value is blank or does not parse, and it returns the choice to onDateSelected as a
 * yyyy-MM-dd string.
 */
@Composable
private fun PeriodDateButton(label: String, value: String, ongoingWhenEmpty: Boolean = false, onDateSelected: (String) -> Unit, onClear: (() -> Unit)? = null) {
    val context = LocalContext.current
    val initialDate = runCatching { if (value.isBlank()) LocalDate.now() else LocalDate.parse(value) }.getOrDefault(LocalDate.now())
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(
            onClick = {
                android.app.DatePickerDialog(context, { _, y, m, d -> onDateSelected(LocalDate.of(y, m + 1, d).toString()) }, initialDate.year, initialDate.monthValue - 1, initialDate.dayOfMonth).show()
            },
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp)
        ) {
            Icon(Icons.Default.CalendarMonth, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // A set value shows its formatted date. When empty, the button shows "Ongoing" if
            // ongoingWhenEmpty is set, else the plain label.
            Text(if (value.isNotBlank()) displayDate(value) else if (ongoingWhenEmpty) "Ongoing" else label, fontSize = 11.sp)
        }
        // The clear icon appears only when there is a value to clear and the caller supplied
        // onClear.
        if (value.isNotBlank() && onClear != null) IconButton(onClick = onClear, modifier = Modifier.size(30.dp)) { Icon(Icons.Default.Close, "Clear", tint = MaterialTheme.colorScheme.error) }
    }
}

/**
 * A compact card that shows the priority milestone, or an add button when there is none, followed
 * by up to five other recommended milestones as a horizontal strip. Every item opens through
 * openJourneyMilestone.
 */
@Composable
fun LiveJourneyMilestones(
    open: (Entry) -> Unit,
    onAction: (String) -> Unit
) {
    val username = rememberBiodataValue("username", "")
    val dob = rememberBiodataValue("date_of_birth", "")
    val age = rememberBiodataValue("age", "").toIntOrNull()
    val journeyState = remember(username, dob) { mutableStateOf<JourneyData?>(null) }
    val journey by journeyState
    // Not keyed, unlike the journey state, so an error message stays visible across a change of
    // user or birth date.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val scope = rememberCoroutineScope()

    // Uses the same reload path as the other screens. On failure the journey stays null, so the
    // progress bar keeps showing, with the error below it.
    LaunchedEffect(username, dob) { reloadJourney(username, scope, dob, journeyState, errorState) }

    Surface(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The order matters: a blank username shows the prompt even if an older journey is
            // still held.
            when {
                username.isBlank() -> Text("Add your profile username to load Journey.", color = Color(0xFF667085), fontSize = 13.sp)
                journey == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                else -> {
                    val latestJourney = journey
                    val priority = latestJourney?.priorityMilestone
                    // With no priority milestone, the add button asks open for an Entry titled
                    // "Milestone Library" with the add icon.
                    if (priority == null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Priority", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            IconButton(
                                onClick = { open(Entry("Milestone Library", "", Icons.Default.Add)) }
                            ) { Icon(Icons.Default.Add, null) }
                        }
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { openJourneyMilestone(open, priority) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(modifier = Modifier.size(52.dp), shape = CircleShape, color = Color(0xFFEAF2FF)) {
                                PhaseMilestoneIconLambda(priority)()
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Priority", color = Color(0xFF1266E9), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(priority.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                                // The window label is recomputed locally from the age, like on the
                                // other screens.
                                Text(localWindow(priority, age).label, color = Color(0xFF667085), fontSize = 11.sp)
                            }
                            Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF98A2B3))
                        }
                    }
                    // Drops the priority by id, so every instance of that milestone is left out,
                    // then keeps at most five. For example, seven recommendations that include the
                    // priority leave the first five of the remaining six.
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
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
    }
}

/**
 * The tab title prefers the instance label. Both the milestone id and the instance id go into the
 * Entry, the two values the detail screen's lookup uses.
 */
internal fun openJourneyMilestone(open: (Entry) -> Unit, milestone: JourneyMilestone) {
    val title = milestone.instanceLabel.ifBlank { milestone.title }
    val icon = milestoneIcon(milestone.category)
    open(Entry(title, "", icon, milestoneId = milestone.id, milestoneInstanceId = milestone.instanceId))
}

// State readers, state setters, and the coroutine that reloads the live journey data into state.

private fun readJourneyData(state: MutableState<JourneyData?>): JourneyData? = state.value
private fun readError(state: MutableState<String?>): String? = state.value

// Fetches the journey for the given user and date of birth; a blank username does nothing.
private fun reloadJourney(username: String, scope: CoroutineScope, dob: String, dataState: MutableState<JourneyData?>, errorState: MutableState<String?>) {
    if (username.isBlank()) return
    // Launches in the caller's scope and returns at once. A failure sets the error and leaves the
    // data as it was, and a later success does not clear an earlier error.
    scope.launch {
        runCatching { CitizenJourneyApi.get(username, dob) }
            .onSuccess { setLiveJourney(dataState, it) }
            .onFailure { setLiveError(errorState, it.message) }
    }
}
private fun setLibraryJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
private fun setLibraryError(state: MutableState<String>, value: String) { state.value = value }
private fun setLibrarySelectedId(state: MutableState<String>, value: String) { state.value = value }
private fun setDetailJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
private fun setDetailError(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * reloadJourney writes through this setter and setLiveError.
 */
private fun setLiveJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
private fun setLiveError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * A library card: category icon and window badge, the title, the age timing and the card's one
 * action. An unselected milestone can be added; a selected repeatable one can be logged again.
 */
@Composable
private fun LibraryCardContent(
    milestone: JourneyMilestone,
    window: JourneyWindow,
    scope: CoroutineScope,
    profileUsername: String,
    dob: String,
    journey: JourneyData,
    username: String?,
    dataState: MutableState<JourneyData?>,
    onAction: (String) -> Unit,
    errorState: MutableState<String?>,
) {
    // Instances of this milestone already in the journey, e.g. two logged job interviews.
    val instances = journey.selected.count { it.id == milestone.id }
    // The card's content column inside the fixed-height Surface laid out by the library grid.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The action sits on the top row, beside the icon, so the card's fixed height never hides it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(milestoneIcon(milestone.category), null, Modifier.size(18.dp), tint = Color(0xFF1266E9))
            Spacer(Modifier.weight(1f))
            val link = Modifier.padding(vertical = 2.dp)
            // An unselected entry offers Add. A selected repeatable one offers Log this again.
            // Otherwise a plain label shows, with the count once there is more than one instance,
            // for example "Added ×3".
            when {
                !milestone.selected -> Text("Add", link.clickable { scope.launch { selectMilestone(profileUsername, milestone, dob, onAction, dataState, errorState) } }, color = Color(0xFF1266E9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                milestone.repeatable -> Text("Log this again", link.clickable { scope.launch { addMilestoneInstance(profileUsername, milestone, dob, onAction, dataState, errorState) } }, color = Color(0xFF1266E9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                else -> Text(if (instances > 1) "Added ×$instances" else "Added", color = Color(0xFF667085), fontSize = 11.sp)
            }
        }
        Text(milestone.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        // Selected milestones get the emphasized badge, which matches the card's selected
        // background.
        JourneyStatusBadge(window.label, emphasized = milestone.selected)
        // Limited to one line, so a long timing summary is cut off at the card's width.
        Text(milestoneTiming(milestone), color = Color(0xFF667085), fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Fills its parent and centres the icon, so it sits in the middle of the round Surface that hosts
 * it.
 */
@Composable
private fun JourneyMilestoneIcon(category: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(milestoneIcon(category), null, Modifier.size(20.dp), tint = Color(0xFF1266E9))
    }
}

// The foundation chips under a selected milestone's dates.
@Composable
private fun JourneyMilestone.foundationChip(index: Int) {
    JourneyStatusBadge(foundations[index].name, emphasized = true)
}

// One option of a choice group; choosing it stores the option for this milestone instance.
@Composable
private fun JourneyChoiceGroup.choiceOption(
    scope: CoroutineScope,
    username: String,
    milestone: JourneyMilestone,
    dateOfBirth: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>,
    index: Int,
) {
    val option = options[index]
    // Marked selected when the group's stored key equals this option's key. Nothing changes
    // locally: the chip moves only after the server returns the updated journey, and a failure
    // leaves the old choice with an error.
    FilterChip(
        selected = selected == option.key,
        onClick = {
            scope.launch {
                // Sends the group key from the receiver and the option key, together with the
                // milestone id, the instance id and the date of birth.
                runCatching { CitizenJourneyApi.choose(username, milestone.id, milestone.instanceId, key, option.key, dateOfBirth) }
                    .onSuccess { dataState.value = it }
                    .onFailure { errorState.value = it.message }
            }
        },
        label = { Text(option.label) },
    )
}

// The step's circle shows a tick once done, otherwise its one-based number.
@Composable
private fun JourneyStep.stepNumber(index: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (complete) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = Color.White)
        else Text("${index + 1}", color = Color(0xFF667085), fontSize = 12.sp)
    }
}

/**
 * Offers evidence upload or a revision request, depending on the milestone status. Work runs
 * through run, which allows one request at a time. Success is reported by building a JourneyUpdate
 * for onJourneyUpdated, and failures go to onError.
 */
@Composable
private fun JourneyMilestoneActionPanel(
    journeyId: String,
    milestone: JourneyMilestone,
    callerUid: String,
    onJourneyUpdated: (JourneyUpdate) -> Unit,
    onError: (String) -> Unit
) {
    // The busy flag disables the upload button and makes run ignore new work while one request is
    // in flight.
    var busy by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var revisionOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Returns at once when busy. Otherwise it marks busy, runs the block, and passes any failure's
    // message, or "Failed" if there is none, to onError. Busy clears after the block either
    // finishes or throws.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { block() }.exceptionOrNull()?.let { onError(it.message ?: "Failed") }
            busy = false
        }
    }
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .animateContentSize(spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
        ) {
            // ACCESSIBILITY: 48dp minimum touch targets, explicit contentDescription on all buttons.
            when (milestone.status) {
                // This status offers the upload; PROOF_SUBMITTED offers a revision request. Every
                // other status renders a disabled summary.
                JourneyMilestoneStatus.PENDING_PROOF -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { open = true },
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = "Upload milestone evidence" }
                    ) { Text("Upload Evidence", fontWeight = FontWeight.Black) }
                }
                // Evidence is already submitted, so the primary action is disabled. The secondary
                // action shows the current review decision and asks for a revision.
                JourneyMilestoneStatus.PROOF_SUBMITTED -> EditorialMilestoneActions(
                    title = "Submit milestone for verification",
                    subtitle = "This sends your journey-specific evidence to the Lumen verification queue without any cross-journey escrow automation.",
                    primaryLabel = "Review submission",
                    primaryEnabled = false,
                    primaryContentDescription = "Review milestone submission",
                    secondaryLabel = when (milestone.reviewState) {
                        JourneyMilestoneReviewState.TEMPORARY_APPROVED -> "Temporary approved"
                        JourneyMilestoneReviewState.REVISION_REQUESTED -> "Revision requested"
                        else -> "No decision"
                    },
                    onSecondary = { revisionOpen = true }
                )
                // The primary label is built from the review state's name, so TEMPORARY_APPROVED
                // reads "Temporary approved".
                JourneyMilestoneStatus.COMPLETED -> EditorialMilestoneActions(
                    title = "Milestone complete",
                    subtitle = "This milestone data is saved in the lightweight Citizen Journey data model.",
                    primaryLabel = milestone.reviewState.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
                    primaryEnabled = false,
                    primaryContentDescription = "Milestone complete",
                    secondaryLabel = "Recorded",
                    onSecondary = null
                )
                // This status, LOCKED and NOT_STARTED render read-only cards: the primary is
                // disabled and there is no secondary handler, so both buttons are disabled.
                JourneyMilestoneStatus.IN_PROGRESS -> EditorialMilestoneActions(
                    title = "Milestone in progress",
                    subtitle = "You were onboarded through the Citizen Journey flow. More milestone controls can be added here later.",
                    primaryLabel = "In progress",
                    primaryEnabled = false,
                    primaryContentDescription = "Milestone in progress",
                    secondaryLabel = "Tracked",
                    onSecondary = null
                )
                JourneyMilestoneStatus.LOCKED -> EditorialMilestoneActions(
                    title = "Milestone locked",
                    subtitle = "Draft milestone placeholder — the previous milestone already exists, but you have not been onboarded to this journey step yet.",
                    primaryLabel = "Locked",
                    primaryEnabled = false,
                    primaryContentDescription = "Milestone locked draft state",
                    secondaryLabel = "Placeholder only",
                    onSecondary = null
                )
                JourneyMilestoneStatus.NOT_STARTED -> EditorialMilestoneActions(
                    title = "Ready for journey onboarding",
                    subtitle = "This milestone is available, but no personal journey onboarding data has been created yet.",
                    primaryLabel = "Not started",
                    primaryEnabled = false,
                    primaryContentDescription = "Milestone not started yet",
                    secondaryLabel = "Not onboarded",
                    onSecondary = null
                )
            }
        }
    }
    // The sheet closes before the work starts. The update is posted only if the evidence call
    // returns without throwing, because a throw skips the next line and goes to onError.
    if (open) EvidenceSheet(milestone.title, EvidenceMode.Milestone,
        onDismiss = { open = false }, onSubmit = { note, uris, rc ->
            open = false; run {
                // callerUid is passed in two argument positions, and the single link arrives as a
                // list that is empty when blank.
                CitizenJourneyApi.submitMilestoneEvidence(journeyId, milestone.id, callerUid, callerUid, note, uris, rc)
                onJourneyUpdated(JourneyUpdate("Milestone submitted", "${milestone.title} is now waiting for verification.", "\u2705"))
            }
        })
    // Opened from the PROOF_SUBMITTED secondary button. reasonRequired is true, so an empty reason
    // cannot be sent, and the update follows only a successful call.
    if (revisionOpen) RevisionSheet(milestone.title, { revisionOpen = false }, true, { reason ->
        revisionOpen = false; run {
            CitizenJourneyApi.markMilestoneNeedsRevision(journeyId, milestone.id, reason)
            onJourneyUpdated(JourneyUpdate("Revision requested", "${milestone.title} needs updated evidence.", "\u270F\uFE0F"))
        }
    })
}

/** A section of the milestone detail: an accent bar, its title and subtitle, then its content. */
@Composable
private fun DetailSection(title: String, subtitle: String, accent: Color, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(width = 4.dp, height = 18.dp).background(accent, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text(subtitle, fontSize = 11.sp, color = Color(0xFF667085))
        content()
    }
}

/** A status card: its title and subtitle, the primary action (disabled unless enabled) and the secondary one (disabled without a handler). */
@Composable
private fun EditorialMilestoneActions(title: String, subtitle: String, primaryLabel: String, primaryEnabled: Boolean, primaryContentDescription: String, secondaryLabel: String, onSecondary: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.Black)
        Text(subtitle, fontSize = 12.sp, color = Color(0xFF667085))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every caller in this document passes primaryEnabled false, so the primary acts as a
            // labelled status, with its description set for screen readers.
            Button(onClick = {}, enabled = primaryEnabled, modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = primaryContentDescription }) { Text(primaryLabel) }
            // A null handler both disables the button and makes the click do nothing.
            OutlinedButton(onClick = { onSecondary?.invoke() }, enabled = onSecondary != null, modifier = Modifier.heightIn(min = 48.dp)) { Text(secondaryLabel) }
        }
    }
}

/** What the evidence is for; only milestones send evidence here. */
enum class EvidenceMode { Milestone }

/** The evidence form: a note, a link to the document and its reference; submit needs a note or a link. */
@Composable
private fun EvidenceSheet(title: String, mode: EvidenceMode, onDismiss: () -> Unit, onSubmit: (String, List<String>, String) -> Unit) {
    // Remembered only while the dialog is in composition. Closing removes it, so the next opening
    // starts with empty fields.
    val note = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    // The submit button enables on the untyped raw text, while the values sent are trimmed. A note
    // alone sends an empty link list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${mode.name} evidence · $title") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TalsadexTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") })
                TalsadexTextField(link.value, { link.value = it }, Modifier.fillMaxWidth(), label = { Text("Evidence link") }, singleLine = true)
                TalsadexTextField(reference.value, { reference.value = it }, Modifier.fillMaxWidth(), label = { Text("Reference") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(note.value.trim(), listOf(link.value.trim()).filter { it.isNotBlank() }, reference.value.trim()) }, enabled = note.value.isNotBlank() || link.value.isNotBlank()) { Text("Submit evidence") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for a revision of submitted evidence; with reasonRequired, a blank reason cannot be sent. */
@Composable
private fun RevisionSheet(title: String, onDismiss: () -> Unit, reasonRequired: Boolean, onSubmit: (String) -> Unit) {
    val reason = remember { mutableStateOf("") }
    // The reason is trimmed before it is sent. With reasonRequired false, an empty reason can be
    // submitted.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Request revision · $title") },
        text = { TalsadexTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text("Reason") }) },
        confirmButton = { TextButton(onClick = { onSubmit(reason.value.trim()) }, enabled = !reasonRequired || reason.value.isNotBlank()) { Text("Request revision") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The milestone's updates, newest first as the server keeps them. */
@Composable
private fun OwnTimeline(timeline: List<JourneyUpdate>) {
    // An empty timeline shows a single placeholder line and returns early.
    if (timeline.isEmpty()) return Text("No updates yet.", fontSize = 12.sp, color = Color(0xFF667085))
    // Rows follow the list's own order, and each shows the update's icon text beside its title and
    // body.
    timeline.forEach { update ->
        Row(verticalAlignment = Alignment.Top) {
            Text(update.icon, fontSize = 16.sp)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(update.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(update.body, fontSize = 12.sp, color = Color(0xFF475467))
            }
        }
    }
}

/**
 * A plain confirmation dialog. Confirm only calls onConfirm and does not close the dialog, so the
 * caller decides when it goes away, as the detail screen does after its delete request.
 */
@Composable
private fun DeleteDialog(title: String, text: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = JourneyTheme.Danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
