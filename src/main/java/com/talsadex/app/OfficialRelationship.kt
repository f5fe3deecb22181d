/*
 * Shows the citizen relationship screen. It loads an official payload for the current username
 * from KonsensusAuthBackend, then lists the payload's rules, an optional child-data notice, a slot
 * counter and one card per relationship. Tapping a card either sends a backend action or, for a
 * pending partner, opens an agreement dialog whose confirmation sends the accept action. Every
 * successful response replaces payload as a whole and reports its minorMode upward, while a
 * failure only sets error and keeps the previous payload. The viewer mode and the slot limit both
 * come from payload, so they are recomputed after every reload or action.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Handshake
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
    var payload by remember { mutableStateOf<CitizenOfficialPayload?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val initialActionState: Boolean = false
    var action by remember { mutableStateOf(initialActionState) }
    var expandedIndex by remember { mutableStateOf<Int?>(null) }
    var pendingProcess by remember { mutableStateOf<CitizenOfficialProcess?>(null) }
    var offer by remember { mutableStateOf<CitizenRelationshipSlot?>(null) }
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

    // Clears error before each request so an old message does not outlive a retry. runCatching
    // also wraps the onMinorModeChanged callback, so an exception thrown there is reported as
    // error too.
    fun reload() {
        scope.launch {
            error = null
            runCatching {
                val result = KonsensusAuthBackend.offices(currentUsername)
                payload = result.data
                onMinorModeChanged(result.data.capacityPolicy.minorMode)
            }
                .onFailure { error = it.message ?: "Silsilah, persetujuan lampiran, dan status hubungan belum tersedia." }
        }
    }

    // Runs inside a caller-launched coroutine. onAction fires before the request, whether or not
    // the request succeeds, and error is not cleared here.
    suspend fun act(office: String, action: String, relationshipId: String) {
        onAction(action)
        runCatching { KonsensusAuthBackend.actOffice(currentUsername, office, action, relationshipId) }
            .onSuccess { result ->
                payload = result.data
                onMinorModeChanged(result.data.capacityPolicy.minorMode)
            }
            .onFailure { error = it.message ?: "Aksi hubungan tidak dapat diproses dan perubahan tidak disimpan." }
    }

    // Keyed on currentUsername, so a change of username triggers a fresh load.
    LaunchedEffect(currentUsername) { reload() }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {

        // Only the rule with id "adult-consent" is emphasised, and only when the viewer mode is
        // not "MINOR".
        items(payload?.rules.orEmpty()) { AuthPanelMessage(Icons.Filled.Handshake, it.title, it.body, it.id == "adult-consent" && !minor) }
        payload?.message?.let { item { AuthPanelMessage(Icons.Filled.FamilyRestroom, "Batas silsilah data anak", it, true) } }

        payload?.let { officialPayload ->
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Node silsilah", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    // Shows used slots against the limit, for example two relationships with a
                    // limit of 3 reads "2/3".
                    Text("${officialPayload.relationships.size}/$slotLimit", fontSize = 11.sp, color = Color(0xFF5E6A6F))
                }
            }

            items(officialPayload.relationships) {
                RelationshipCard(it) {
                    // A pending partner needs the agreement dialog first. Other pending slots are
                    // accepted directly, and non-pending slots get the "open" action.
                    if (it.status == "Menunggu" && it.type == "Pasangan") {
                        offer = it
                    } else if (it.status == "Menunggu") {
                        scope.launch { act("relationships", "accept", it.id) }
                    } else {
                        scope.launch { act("relationships", "open", it.id) }
                    }
                }
            }
        }

        if (action) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
    }

    // The contract dialog stays visible while pendingProcess is non-null. Revise clears it before
    // calling onBack.
    pendingProcess?.let { process ->
        RelationshipContractDialog(
            process,
            onDismiss = { pendingProcess = null },
            onRevise = {
                pendingProcess = null
                onBack()
            }
        )
    }

    offer?.let { slot ->
        SetupAgreementDialog(
            slot,
            currentUsername,
            onDismiss = { offer = null },
            {
                // Reads offer before clearing it, so the selected id survives the state reset that
                // closes the dialog.
                val selected = offer
                offer = null
                if (selected != null) {
                    scope.launch { act("relationships", "accept", selected.id) }
                }
            },
            { error = it }
        )
    }
}
