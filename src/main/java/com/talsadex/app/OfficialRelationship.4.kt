/*
 * Renders candidate picking for one slot and, from a coroutine, posts the chosen candidate through
 * CitizenStateApi.selectOfficialRelationship with a busy flag held during the call, then reports
 * the choice and reloads.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Draws a slot's choice list: a progress state while fewer than three candidates
// exist, otherwise a heading, a deadline note and one profile card per candidate,
// with the handlers that pick a candidate.
@Composable
internal fun SlotChoices(
    process: CitizenOfficialProcess,
    slotId: String,
    busy: Boolean,
    isYouth: Boolean,
    onBusyChange: (Boolean) -> Unit,
    onDone: () -> Unit,
    onSlugChosen: (String) -> Unit,
    onNameChosen: (String) -> Unit,
    onOpenProfile: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Until three candidates exist, only the progress state shows; with two candidates, no cards
    // or heading render.
    if (process.candidates.size < 3) {
        Text("Finding 3 matches\u2026", fontSize = 12.sp, color = Color(0xFF667085))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        return
    }
    Text(
        if (isYouth) "Choose a youth match" else "Choose 1",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // The note appears only when a deadline is set, but its text never shows the deadline value.
    if (process.selectionDeadline.isNotBlank()) {
        Text(
            if (isYouth) {
                "Respond within 3 days. A relationship starts only after both minors confirm."
            } else {
                "Choose within 3 days \u00b7 if none is chosen, one is selected by default."
            },
            fontSize = 10.sp,
            color = Color(0xFF667085),
        )
    }
    // At most three cards are drawn, even if more candidates arrive.
    process.candidates.take(3).forEach { cand ->
        val openProfile = remember(cand, onOpenProfile) {
            { if (cand.profileSlug.isNotBlank()) onOpenProfile(cand.profileSlug, cand.name) }
        }
        // Busy is a remember key, so the lambda is rebuilt when busy flips and its guard reads the
        // current value.
        val chooseCand = remember(busy, scope, onBusyChange, slotId, process, cand, onSlugChosen, onDone, onNameChosen) {
            {
                // Taps while busy are dropped, so one request runs per selection.
                if (!busy) scope.launch {
                    onBusyChange(true)
                    // Finally resets busy even when the call throws. The caller passes the username
                    // as slotId and its message and error callbacks as onSlugChosen and onNameChosen.
                    try {
                        runCatching { CitizenStateApi.selectOfficialRelationship(slotId, process.id, cand.id) }
                            .onSuccess { onSlugChosen("${cand.name} chosen"); onDone() }
                            .onFailure { onNameChosen(it.message ?: "Could not choose") }
                    } finally { onBusyChange(false) }
                }
            }
        }
        ChoiceProfileCard(cand, busy, openProfile, chooseCand)
    }
}
