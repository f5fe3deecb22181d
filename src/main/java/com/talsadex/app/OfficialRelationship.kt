/*
 * Shows the citizen's official relationship slots. It loads the official payload for the current
 * username from CitizenStateApi, then shows the capacity summary (or the matching age notice for
 * under-12s), a slot counter and one card per slot. A slot card opens matching, sets up the single
 * period agreement, chooses a match, confirms the start and accepts the agreement (its contract's
 * Revise opens the exact agreement editor below the slots); each success
 * reloads the payload, which replaces payload as a whole and reports the minor mode upward, while a
 * failure only sets error and keeps the previous payload. The viewer mode and the slot limit both
 * come from payload, so they are recomputed after every reload.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
fun OfficialRelationshipScreen(
    onAction: (String) -> Unit,
    onBack: () -> Unit = {},
    onPrompt: (String, String) -> Unit = { _, _ -> },
    onMinorModeChanged: (Boolean) -> Unit = {}
) {
    // A blank stored biodata username falls back to the session username, so the backend always
    // receives the session value in that case.
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername()).ifBlank { CitizenAccountSession.currentUsername() }
    val currentUsername = username
    val scope = rememberCoroutineScope()
    val payloadState = remember { mutableStateOf<CitizenOfficialPayload?>(null) }
    val payload by payloadState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var pendingProcess by remember { mutableStateOf<CitizenOfficialProcess?>(null) }
    // The process whose exact agreement is being edited (opened by the contract's Revise).
    var exactProcess by remember { mutableStateOf<CitizenOfficialProcess?>(null) }
    // The slot whose setup agreement is being edited.
    val offerState = remember { mutableStateOf<CitizenRelationshipSlot?>(null) }
    var offer by offerState
    val reputation = rememberReputation()
    // Until the first response arrives, the viewer mode is "LEGACY_ADULT", so minor and under12
    // both start false.
    val viewer = payload?.capacityPolicy?.viewerMode ?: "LEGACY_ADULT"
    val minor = viewer == "MINOR"
    val under12 = viewer == "UNDER_12"
    // Without a loaded policy, the slot count falls back to the viewer mode and reputation grade.
    val slotLimit = when {
        // Once a payload exists, the backend's effectiveSlotCount wins. For example, with no
        // payload and a grade starting with 'B', the limit is 3; a grade starting with any other
        // letter outside A to C gives 1.
        payload != null -> payload!!.capacityPolicy.effectiveSlotCount
        minor -> 1
        under12 -> 0
        else -> when (reputation.grade.firstOrNull()) {
            'A' -> 4
            'B' -> 3
            'C' -> 2
            else -> 1
        }
    }

    // Clears error before each request so an old message does not outlive a retry.
    fun reload() = reloadPayload(scope, currentUsername, onMinorModeChanged, payloadState, errorState)

    // Keyed on currentUsername, so a change of username triggers a fresh load.
    LaunchedEffect(currentUsername) { reload() }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        payload?.let { officialPayload ->
            val policy = officialPayload.capacityPolicy
            // Under 12 only the notice shows; from 12 the capacity summary.
            item { if (under12) MatchingLockedUntilTwelve(policy.matchingRequiredAge) else CapacitySummaryCard(policy, officialPayload.slots, reputation.grade, slotLimit) }
            if (minor && policy.minorParticipationRule.isNotBlank()) item { Text(policy.minorParticipationRule, fontSize = 11.sp, color = Color(0xFF5E6A6F)) }
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Relationship slots", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    // Shows occupied slots against the limit, for example two relationships with
                    // a limit of 3 reads "2/3".
                    Text("${officialPayload.slots.count { it.state != "VACANT" }}/$slotLimit", fontSize = 11.sp, color = Color(0xFF5E6A6F))
                }
            }

            if (!under12) items(officialPayload.slots) { slot ->
                // Slot numbers are compared, not list positions: with a limit of 2, slot 3 is
                // locked and slot 2 is not.
                RelationshipSlotCard(
                    slot = slot,
                    locked = slot.slotNo > slotLimit,
                    minorMode = minor,
                    reputationGrade = reputation.grade,
                    compact = false,
                    busy = busyState.value,
                    onDismiss = {},
                    onOpen = OpenRelationshipSlotClick(busyState, currentUsername, slot, onAction, scope, onMinorModeChanged, payloadState, errorState),
                    onReload = { reload() },
                    onBusy = { busyState.value = it },
                    username = currentUsername,
                    onAction = onAction,
                    onError = { error = it },
                    onViewContract = { pendingProcess = it },
                    onRevise = onBack,
                    onSetup = SetupSlotClick(slot, offerState),
                    onOpenProfile = onPrompt,
                )
            }
        }
        exactProcess?.let { process -> item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { ExactAgreementEditor(process, currentUsername, busyState.value, { busyState.value = it }, { exactProcess = null }, { error = it }) { onAction(it); reload() } } } }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) } }

        if (payload == null && error == null) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
    }

    // The contract dialog stays visible while pendingProcess is non-null. Revise clears it and
    // opens the exact agreement editor for its process.
    pendingProcess?.let { process ->
        RelationshipContractDialog(
            process,
            onDismiss = { pendingProcess = null },
            onRevise = {
                pendingProcess = null
                exactProcess = process
            }
        )
    }

    offer?.let { slot ->
        SetupAgreementDialog(
            slot,
            currentUsername,
            onDismiss = { offer = null },
            {
                offer = null
                onAction("Setup agreement saved")
                reload()
            },
            { error = it }
        )
    }
}

// Loads the official payload into state and reports the viewer's minor mode; a failure keeps the
// previous payload and sets only the error.
internal fun reloadPayload(
    scope: CoroutineScope,
    username: String,
    onMinorModeChanged: (Boolean) -> Unit,
    payload: MutableState<CitizenOfficialPayload?>,
    error: MutableState<String?>,
) {
    scope.launch {
        error.value = null
        runCatching { CitizenStateApi.officialRelationship(username) }
            .onSuccess {
                payload.value = it
                onMinorModeChanged(it.capacityPolicy.viewerMode == "MINOR")
            }
            .onFailure { error.value = it.message ?: "Official relationships are not available yet." }
    }
}
