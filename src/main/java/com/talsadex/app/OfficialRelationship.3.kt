package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Card for one relationship slot: header, eligibility status and the actions for the slot's current state.
@Composable
internal fun RelationshipSlotCard(
    slot: CitizenRelationshipSlot,
    locked: Boolean,
    minorMode: Boolean,
    reputationGrade: String,
    compact: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onReload: () -> Unit,
    onBusy: (Boolean) -> Unit,
    username: String,
    onAction: (String) -> Unit,
    onError: (String) -> Unit,
    onViewContract: (CitizenOfficialProcess) -> Unit,
    onRevise: () -> Unit,
    onSetup: () -> Unit,
    onOpenProfile: (String, String) -> Unit
) {
    // Null process means no matching has begun for this slot; every branch below depends on this
    // value.
    val process = slot.process
    // The scope is tied to this card's composition; the confirm actions run their network calls in
    // it, so leaving the composition cancels them.
    val scope = rememberCoroutineScope()
    // A locked slot draws transparent with a darker border, so it reads as disabled next to white
    // unlocked cards.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = if (locked) Color.Transparent else Color.White,
        border = BorderStroke(1.dp, if (locked) Color(0xFFD0D5DD) else Color(0xFFE4E7EC))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the leftover width, which pushes the state label to the
                // right edge.
                Text("Slot ${slot.slotNo}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Each underscore in the raw state becomes a space; locked slots show LOCKED
                // whatever their state.
                Text(if (locked) "LOCKED" else slot.state.replace("_", " "), color = Color(0xFF667085), fontSize = 10.sp)
            }
            // The eligibility line appears only for adults whose process already has an assigned
            // candidate.
            if (process != null && !minorMode && process.assignedCandidateId.isNotBlank()) {
                // Only the exact status QUALIFIED counts as verified; any other value shows the
                // separate job and home flags.
                val verified = process.eligibilityStatus == "QUALIFIED"
                Text(
                    if (verified) "Employment and residence verified"
                    else "Eligibility pending · job: ${if (process.employmentSatisfied) "verified" else "unverified"} · home: ${if (process.housingSatisfied) "verified" else "unverified"}",
                    color = if (verified) Color(0xFF156B4B) else Color(0xFFB54708),
                    fontSize = 11.sp
                )
            }
            if (locked) {
                // Padding keeps a locked card from looking collapsed beside cards that have
                // buttons.
                Spacer(Modifier.height(42.dp))
                Text("Reputation $reputationGrade does not unlock this slot.", color = Color(0xFF98A2B3), fontSize = 12.sp)
            } else if (process == null) {
                // Minor mode is checked first, so a minor always gets guardian review, whatever
                // the setup agreement says.
                if (minorMode) {
                    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Open guardian review")
                    }
                } else if (!slot.setupAgreement.exists) {
                    Button(onClick = onSetup, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Create single period and pick deterministic matches")
                    }
                } else if (!slot.setupAgreement.eligible) {
                    // The eligibility time keeps only its first ten characters, so a value shaped
                    // YYYY-MM-DDThh:mm shows as YYYY-MM-DD.
                    Text(
                        "${slot.setupAgreement.singleDays}-day single period · eligible ${slot.setupAgreement.eligibleAt.take(10)}",
                        color = Color(0xFF667085),
                        fontSize = 11.sp
                    )
                    // This button uses the same onSetup handler as the create button; only its
                    // wording differs while the agreement is not yet eligible.
                    OutlinedButton(onClick = onSetup, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Prefer to stay single for another year")
                    }
                } else {
                    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Open village-scoped matching")
                    }
                }
            } else {
                // Only these three statuses show the choice list; every other status, including
                // unknown ones, falls through to the assigned-partner card.
                when (process.status) {
                    "MATCHING", "OPTIONS_OPEN", "RANKED" -> SlotChoices(process, username, busy, minorMode, onBusy, onReload, onAction, onError, onOpenProfile)
                    else -> {
                        // The callbacks are positional, in this order: view contract, accept,
                        // revise, busy flag, open profile; reordering them would wire actions to
                        // the wrong buttons.
                        AssignedPartnerCard(
                            slot,
                            process,
                            minorMode,
                            { onViewContract(process) },
                            {
                                // The busy value is read as it was at composition, which guards
                                // against a second tap while a request is running.
                                if (!busy) scope.launch {
                                    // Clearing the message first means an earlier result does not
                                    // stay on screen during the new request.
                                    onBusy(true); onAction("")
                                    // Failures are caught and passed to onError as text, with a
                                    // fallback when the exception has no message.
                                    runCatching { CitizenStateApi.acceptRelationshipAgreement(username, process.id) }
                                        .onSuccess { onAction("Confirmation recorded. Both availability confirmations are required before assignment."); onReload() }
                                        .onFailure { onError(it.message ?: "Could not confirm") }
                                    // This runs after success or failure, so the busy flag is
                                    // always reset; the reload starts before the reset.
                                    onBusy(false)
                                }
                            },
                            onRevise,
                            busy,
                            {
                                // The assigned candidate is looked up by id; if it is missing or
                                // has a blank profile slug, the tap does nothing.
                                val candidate = process.candidates.firstOrNull { it.id == process.assignedCandidateId }
                                // The slot's partner label wins, and the candidate name is used
                                // only when that label is blank.
                                if (candidate != null && candidate.profileSlug.isNotBlank()) onOpenProfile(candidate.profileSlug, slot.partnerLabel.ifBlank { candidate.name })
                            }
                        )
                        // These notes appear under the partner card and do not replace it.
                        if (process.status == "SETTLING") Text("Settlement in progress. This slot stays unavailable.", color = Color(0xFFB54708), fontSize = 11.sp)
                        if (process.status == "COOLDOWN") Text("Pair cooldown · ${process.cooldownUntil}", color = Color(0xFFB54708), fontSize = 11.sp)
                        // The start button shows in both statuses, so a user can confirm start
                        // after confirmation has begun.
                        if (process.status == "ASSIGNED" || process.status == "START_CONFIRMING") {
                            Button(onClick = {
                                if (!busy) scope.launch {
                                    onBusy(true); onAction("")
                                    // The flow matches the accept action: clear the message, call
                                    // the server, report, reload, then reset the busy flag.
                                    runCatching { CitizenStateApi.confirmRelationshipStart(username, process.id) }
                                        .onSuccess { onAction("Start confirmation recorded."); onReload() }
                                        .onFailure { onError(it.message ?: "Could not confirm start") }
                                    onBusy(false)
                                }
                            }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Confirm Start") }
                        }
                    }
                }
            }
        }
    }
}
