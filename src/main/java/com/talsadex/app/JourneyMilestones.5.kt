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
private fun JourneyMilestoneActionPanel(
    journeyId: String,
    milestone: JourneyMilestone,
    callerUid: String,
    onJourneyUpdated: (JourneyUpdate) -> Unit,
    onError: (String) -> Unit
) {
    var busy by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var revisionOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Single-flight guard: while one action is running, further calls return at once and their
    // blocks never run. busy is reset after success and after failure alike.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            // Every failure goes to onError. A throwable without a message is reported as
            // "Failed".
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
                // Only this status offers an enabled action. Every other status renders a disabled
                // summary.
                JourneyMilestoneStatus.PENDING_PROOF -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { open = true },
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = "Upload milestone evidence" }
                    ) { Text("Upload Evidence", fontWeight = FontWeight.Black) }
                }
                // Evidence is already submitted, so the primary action is disabled. The secondary
                // label only reflects the current review decision.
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
                    onSecondary = null
                )
                JourneyMilestoneStatus.COMPLETED -> EditorialMilestoneActions(
                    title = "Milestone complete",
                    subtitle = "This milestone data is saved in the lightweight Citizen Journey data model.",
                    primaryLabel = milestone.reviewState.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
                    primaryEnabled = false,
                    primaryContentDescription = "Milestone complete",
                    secondaryLabel = "Recorded",
                    onSecondary = null
                )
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
    // open is cleared before run is called. If an earlier action is still busy, the sheet closes
    // and this submission is dropped without an error.
    if (open) EvidenceSheet(milestone.title, EvidenceMode.Milestone,
        onDismiss = { open = false }, onSubmit = { note, uris, rc ->
            open = false; run {
                CitizenJourneyApi.submitMilestoneEvidence(journeyId, milestone.id, callerUid, callerUid, note, uris, rc)
                // The update is reported only after the submit call returns. A throw skips it and
                // goes to onError.
                onJourneyUpdated(JourneyUpdate("Milestone submitted", "${milestone.title} is now waiting for verification.", "\u2705"))
            }
        })
    if (revisionOpen) RevisionSheet(milestone.title, { revisionOpen = false }, true, { reason ->
        revisionOpen = false; run {
            CitizenJourneyApi.markMilestoneNeedsRevision(journeyId, milestone.id, reason)
            onJourneyUpdated(JourneyUpdate("Revision requested", "${milestone.title} needs updated evidence.", "\u270F\uFE0F"))
        }
    })
}

@Composable
private fun JourneyMilestoneDetailScreen(
    username: String,
    dob: String,
    milestoneId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit
) {
    var data by remember { mutableStateOf<JourneyData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Loads the journey for this citizen; an empty username skips the request.
    fun reload() {
        if (username.isBlank()) return
        scope.launch {
            runCatching { CitizenJourneyApi.get(username, dob) }
                .onSuccess { data = it }
                .onFailure { error = it.message }
        }
    }

    LaunchedEffect(username, dob, milestoneId) { reload() }

    LuxuryJourneyDetailShell("Milestone detail", onBack) {
        // Without a dob or milestone id there is nothing to look up, so this shows before any
        // loading or error state.
        if (dob.isBlank() || milestoneId.isBlank()) {
            LuxuryEmptyState("❓", "Milestone not found", "Open milestone detail from a journey path.")
            return@LuxuryJourneyDetailShell
        }
        // Checked before data, so any error wins over loaded data, including errors raised after a
        // successful load.
        if (error != null) {
            LuxuryEmptyState("⚠️", "Milestone is not available", error!!, "Back to journeys", onBack)
            return@LuxuryJourneyDetailShell
        }
        if (data == null) {
            LuxuryJourneyLoadingState("Milestone detail", "🪜")
            return@LuxuryJourneyDetailShell
        }
        val loaded = data!!
        // Keyed on the milestones list and the id, so the lookup reruns whenever data is replaced
        // by a local update, edit or delete.
        val milestone = remember(loaded.milestones, milestoneId) { loaded.milestones.firstOrNull { it.id == milestoneId } }
        if (milestone == null) {
            LuxuryEmptyState("❓", "Milestone not found", "The requested milestone is not part of this journey.", "Back", onBack)
            return@LuxuryJourneyDetailShell
        }
        val scroll = rememberScrollState()
        // These flags are remembered inside a branch that only composes once the milestone is
        // found. Leaving that branch, for example on error, resets them to false.
        var showEdit by remember { mutableStateOf(false) }
        var showDelete by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(JourneyTheme.PagePadding), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // This banner only shows delete errors. Load, action and edit failures go through
            // error instead.
            if (deleteError.value != null) Surface(shape = RoundedCornerShape(22.dp), color = JourneyTheme.Danger.copy(0.08f), border = BorderStroke(1.dp, JourneyTheme.Danger.copy(0.16f))) { Text(deleteError.value!!, modifier = Modifier.fillMaxWidth().padding(16.dp), color = JourneyTheme.Danger, fontWeight = FontWeight.Black) }
            // Status labels keep the enum casing with spaces, e.g. PENDING_PROOF becomes "PENDING
            // PROOF".
            LuxuryPanel { EditorialContextualMeta(listOf("Milestone ${milestone.order}" to JourneyTheme.SecondaryAccent, milestone.status.name.replace('_', ' ') to journeyStatusAccent(milestone.status))) }
            MilestoneHeroCard(milestone, loaded)
            DetailSection("Verification", "Milestone evidence lives only under this milestone and follows the lightweight Citizen Journey model.", JourneyTheme.Info) { JourneyMilestoneActionPanel(dob, milestone, username, { update ->
                data = applyJourneyUpdate(loaded, update)
                scope.launch {
                    runCatching { CitizenJourneyApi.addUpdate(username, dob, update.title, update.body, update.icon) }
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
        // The stdlib run executes immediately to clear a stale delete error before the update
        // request. On success the edited copy is merged into the loaded snapshot.
        if (showEdit) { UpdateMilestoneSheet(milestone, { showEdit = false }) { title, description -> showEdit = false; run { deleteError.value = null }; scope.launch { runCatching { CitizenJourneyApi.updateMilestone(username, dob, milestoneId, title, description) }.onSuccess { data = updateMilestone(loaded, milestone.copy(title = title, description = description), "Milestone updated", "Milestone details were changed.", "✏️") }.onFailure { error = it.message ?: "Unable to update milestone." } } } }
        // The dialog is closed only on failure, where the message appears in the banner above. On
        // success the milestone is removed from local data and onDeleted is called with the dialog
        // still set to show.
        if (showDelete) DeleteDialog("Delete milestone?", "This can hide the milestone from future views in the local prototype. Use only for mistakes or duplicates.", "Delete milestone", { showDelete = false }) { run { deleteError.value = null }; scope.launch { runCatching { CitizenJourneyApi.deleteMilestone(username, dob, milestoneId) }.onSuccess { if (data != null) data = removeMilestone(loaded, milestoneId); onDeleted() }.onFailure { showDelete = false; deleteError.value = it.message ?: "Unable to delete milestone." } } }
    }
}
