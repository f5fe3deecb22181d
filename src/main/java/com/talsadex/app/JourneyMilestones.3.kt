/*
 * Shows one person's milestones in a single scrolling list that is loaded from CitizenJourneyApi
 * using the stored username and the given date of birth. The loaded data and the filter choices
 * live in Compose state, and remembered lists are rebuilt whenever that data or those filters
 * change. Summary chips, category tabs and milestone sections all write to the same filter state.
 * Each milestone tap turns the milestone into an Entry and hands it to onOpenEntry.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun JourneyMilestoneLibraryScreen(personId: String, displayName: String, dob: String, onOpenEntry: (Entry) -> Unit, preview: Boolean = false) {
    val context = LocalContext.current
    // The username is read once per composition; if it is blank, reload returns early and data
    // stays at its initial JourneyData().
    val username = remember { loadUsername(context).orEmpty() }
    var data by remember { mutableStateOf(JourneyData()) }
    var selectedCategory by remember { mutableStateOf("All") }
    var likelyOnly by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<String?>(null) }
    var showAllPast by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A successful load replaces the data and clears the error, while a failure keeps the old data
    // and stores the exception message.
    fun reload() {
        if (username.isBlank()) return
        scope.launch {
            runCatching { CitizenJourneyApi.get(username, dob) }
                .onSuccess { data = it; error = null }
                .onFailure { error = it.message }
        }
    }
    // Runs reload whenever personId, dob or preview changes, whatever the value of preview; only
    // the refresh callback below looks at preview.
    LaunchedEffect(personId, dob, preview) { reload() }
    // Reading the state once gives every remembered list below the same snapshot as its key.
    val dataSnapshot = data
    // "All" lets every category through, and likelyOnly further keeps only applicability code
    // "LIKELY". For example, category "Health" with likelyOnly set keeps only Health milestones
    // coded LIKELY.
    val filtered = remember(dataSnapshot, selectedCategory, likelyOnly) { dataSnapshot.milestones.filter { (selectedCategory == "All" || it.category == selectedCategory) && (!likelyOnly || it.applicability.code == "LIKELY") } }
    // Built from every milestone, so the category and likely filters never affect this list.
    val doFirsts = remember(dataSnapshot) { dataSnapshot.milestones.filter { !it.recurring && it.status in words("COMPLETED","OVERDUE") } }
    val doAgains = remember(dataSnapshot) { dataSnapshot.milestones.filter {
        if (!it.recurring) return@filter false
        try {
            // LocalDate.parse expects an ISO date such as yyyy-MM-dd; a missing date, or one that
            // fails to parse and is caught below, leaves the milestone out.
            val completedDate = it.completionDate?.let { java.time.LocalDate.parse(it) }
            // The check is strict, so a completion date of yesterday counts but today does not.
            completedDate != null && java.time.LocalDate.now().isAfter(completedDate)
        } catch (e: Exception) { false }
    } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            StatusPanel("Personal Milestones", "Upcoming milestones, recurring care and past events for $displayName. Age and date windows are shown deliberately.", iconFor("PERSONAL_MILESTONE"), container = com.talsadex.app.ui.theme.G50, accent = com.talsadex.app.ui.theme.Green)
            // Tapping "Available" turns on likelyOnly and resets the category to All. Any other
            // chip turns likelyOnly off but keeps the current category.
            MilestoneSummary(dataSnapshot, selected) { category ->
                val opening = category == "Available"
                selected = category
                likelyOnly = opening
                if (opening) selectedCategory = "All"
            }
            // The polite live region lets screen readers announce a load error when it appears.
            if (!error.isNullOrBlank()) Text(error.orEmpty(), color = com.talsadex.app.ui.theme.Red, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            // The three filter callbacks are, in order: reset all filters, pick one category, and
            // show likely milestones only. Each one clears the summary selection. The last
            // callback refreshes the screen, using previewJourneyData in preview and reload
            // otherwise.
            CategoryTabs(dataSnapshot, filtered, selectedCategory, likelyOnly, { selectedCategory = "All"; likelyOnly = false; selected = null }, { selectedCategory = it; likelyOnly = false; selected = null }, { likelyOnly = true; selectedCategory = "All"; selected = null }, { personId }, { displayName }, { dob }) { if (preview) data = previewJourneyData() else reload() }
            Text(
                (if (selectedCategory == "All") "Category Tabs Reference Milestones" else "Showing milestones for $selectedCategory").uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = com.talsadex.app.ui.theme.Grey600
            )
            DoAgainSection(doAgains)
            // Recurring milestones are left out here because they appear only under Recurring
            // Care. An Entry takes its title from instanceLabel, or from title when the label is
            // blank.
            MilestoneSection("Future & Upcoming Milestones", filtered.filter { it.status in words("AVAILABLE","UPCOMING","COMING_SOON","NOT_SURE") && !it.recurring }, com.talsadex.app.ui.theme.Green) { milestone ->
                onOpenEntry(Entry(milestone.instanceLabel.ifBlank { milestone.title }, "", milestoneIcon(milestone.category), milestoneId = milestone.id, instanceId = milestone.instanceId))
            }
            // Recurring milestones are shown here whatever their status.
            MilestoneSection("Recurring Care", filtered.filter { it.recurring }, com.talsadex.app.ui.theme.Purple) { milestone ->
                onOpenEntry(Entry(milestone.instanceLabel.ifBlank { milestone.title }, "", milestoneIcon(milestone.category), milestoneId = milestone.id, instanceId = milestone.instanceId))
            }
            // Only this callback changes showAllPast, and it only ever sets it to true.
            PastMilestoneSections(filtered.filter { it.status in words("COMPLETED","OVERDUE") && !it.recurring }, showAllPast, { showAllPast = true }, com.talsadex.app.ui.theme.Green) { milestone ->
                onOpenEntry(Entry(milestone.instanceLabel.ifBlank { milestone.title }, "", milestoneIcon(milestone.category), milestoneId = milestone.id, instanceId = milestone.instanceId))
            }
            // This list uses the same status rule as the past sections but ignores the category
            // and likely filters.
            DoFirstSection(doFirsts)
        } }
    }
}
