/*
 * Shows one milestone of a citizen's journey and lets the user add updates to it, edit its title
 * and description, or delete it. The whole journey is fetched through CitizenJourneyApi.get and
 * held in data, and the milestone is looked up in it by id, so every local change works by
 * swapping in a rebuilt JourneyData. Before the page is drawn, the code checks for missing inputs,
 * then a stored error, then a load still in progress, then an unknown id. Failures to load, add an
 * update or edit go to error, which replaces the whole page. A failed delete goes to deleteError
 * instead, which shows as a banner on the page.
 */
package com.talsadex.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun JourneyMilestoneDetailScreen(
    username: String,
    dob: String,
    milestoneId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit
) {
    // Null until the first load succeeds; the loading state depends on this.
    var data by remember { mutableStateOf<JourneyData?>(null) }
    // Takes precedence over data, so any later failure hides a page that has already loaded.
    var error by remember { mutableStateOf<String?>(null) }
    // Held as a plain state object rather than a delegate, and cleared before each edit or delete
    // attempt, so a stale message never outlives a retry.
    val deleteError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Loads the journey for this citizen; an empty username skips the request.
    fun reload() {
        if (username.isBlank()) return
        // The request runs in the composition's scope rather than the effect's, so it is not
        // cancelled when the effect restarts.
        scope.launch {
            runCatching { CitizenJourneyApi.get(username, dob) }
                .onSuccess { data = it; error = null }
                .onFailure { error = it.message ?: "Unable to load milestone." }
        }
    }

    // Reruns whenever any of the three keys changes, even though only username and dob feed the
    // request.
    LaunchedEffect(username, dob, milestoneId) { reload() }

    LuxuryJourneyDetailShell("Milestone detail", onBack) {
        // Without a username, dob or milestone id there is nothing to look up, so this shows before any
        // loading or error state.
        if (username.isBlank() || dob.isBlank() || milestoneId.isBlank()) {
            LuxuryEmptyState("❓", "Milestone not found", "Open milestone detail from a journey path.")
            return@LuxuryJourneyDetailShell
        }
        if (error != null) {
            LuxuryEmptyState("⚠️", "Milestone is not available", error!!, "Back to journeys", onBack)
            return@LuxuryJourneyDetailShell
        }
        if (data == null) {
            LuxuryJourneyLoadingState("Milestone detail", "🪜")
            return@LuxuryJourneyDetailShell
        }
        val loaded = data!!
        // Only the first milestone whose id matches is used, and the result is null when none
        // match. The lookup is repeated only when the milestone list or the id changes.
        val milestone = remember(loaded.milestones, milestoneId) { loaded.milestones.firstOrNull { it.id == milestoneId } }
        if (milestone == null) {
            LuxuryEmptyState("❓", "Milestone not found", "The requested milestone is not part of this journey.", "Back", onBack)
            return@LuxuryJourneyDetailShell
        }
        val scroll = rememberScrollState()
        var showEdit by remember { mutableStateOf(false) }
        var showDelete by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(JourneyTheme.PagePadding), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (deleteError.value != null) Surface(shape = RoundedCornerShape(22.dp), color = JourneyTheme.Danger.copy(0.08f), border = BorderStroke(1.dp, JourneyTheme.Danger.copy(0.16f))) { Text(deleteError.value!!, modifier = Modifier.fillMaxWidth().padding(16.dp), color = JourneyTheme.Danger, fontWeight = FontWeight.Black) }
            // Underscores in the status name become spaces, so a name such as A_B is shown as "A
            // B".
            LuxuryPanel { EditorialContextualMeta(listOf("Milestone ${milestone.order}" to JourneyTheme.SecondaryAccent, milestone.status.name.replace('_', ' ') to journeyStatusAccent(milestone.status))) }
            MilestoneHeroCard(milestone, loaded)
            Button(onClick = { showEdit = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Edit milestone" }, shape = JourneyTheme.ButtonShape) { Text("Edit milestone", fontWeight = FontWeight.Black) }
            DetailSection("Verification", "Milestone evidence lives only under this milestone and follows the lightweight Citizen Journey model.", JourneyTheme.Info) { JourneyMilestoneActionPanel(dob, milestone, username, { update ->
                data = applyJourneyUpdate(loaded, update)
                scope.launch {
                    runCatching { CitizenJourneyApi.addUpdate(username, dob, update.title, update.body, update.icon) }
                        .onFailure { error = it.message ?: "Unable to add update." }
                }
            }, { message -> error = message }) }
            DetailSection("Milestone timeline", "Every update, evidence item, and verification decision is scoped to this milestone.", JourneyTheme.Success) { OwnTimeline(milestone.timeline) }
            DetailSection("Danger zone", "Delete only when this milestone was created in error. Keep it if shared proof or updates already reference it.", JourneyTheme.Danger) {
                Surface(shape = RoundedCornerShape(26.dp), color = JourneyTheme.Danger.copy(0.08f), border = BorderStroke(1.dp, JourneyTheme.Danger.copy(0.20f))) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Delete milestone", fontWeight = FontWeight.Black, color = JourneyTheme.Danger)
                        Button(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Delete milestone" }, colors = ButtonDefaults.buttonColors(containerColor = JourneyTheme.Danger, contentColor = Color.White), shape = JourneyTheme.ButtonShape) { Text("Delete milestone", fontWeight = FontWeight.Black) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // Unlike adding an update, the edit is applied locally only after the server accepts it.
        // The copy is built from the milestone captured in this composition, with only the title
        // and description replaced.
        if (showEdit) { UpdateMilestoneSheet(milestone, { showEdit = false }) { title, description -> showEdit = false; run { deleteError.value = null }; scope.launch { runCatching { CitizenJourneyApi.updateMilestone(username, dob, milestoneId, title, description) }.onSuccess { data = updateMilestone(loaded, milestone.copy(title = title, description = description), "Milestone updated", "Milestone details were changed.", "✏️") }.onFailure { error = it.message ?: "Unable to update milestone." } } } }
        // The dialog stays open while the request runs. On success the milestone is removed from
        // the captured journey and onDeleted is called. On failure the dialog closes and the
        // message appears as the banner, so the page stays visible instead of switching to the
        // error state.
        if (showDelete) DeleteDialog("Delete milestone?", "This can hide the milestone from future views in the local prototype. Use only for mistakes or duplicates.", "Delete milestone", { showDelete = false }) { run { deleteError.value = null }; scope.launch { runCatching { CitizenJourneyApi.deleteMilestone(username, dob, milestoneId) }.onSuccess { if (data != null) data = removeMilestone(loaded, milestoneId); onDeleted() }.onFailure { showDelete = false; deleteError.value = it.message ?: "Unable to delete milestone." } } }
    }
}
