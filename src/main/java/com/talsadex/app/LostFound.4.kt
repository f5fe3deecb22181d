/*
 * Renders the owner's unresolved probable matches from one snapshot and keeps a draft proof for
 * each match in remembered state keyed by match id. The first CLAIMANT claim on a match decides
 * what its card shows. With no claim, the card shows the proof field and submit button. With a
 * claim, it shows that claim's state and reason. Submitting launches claimLfMatch in the
 * composition's coroutine scope.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Draws the owner's open probable matches: each match card with its score and reasons,
// then either a private-proof field with a submit button or the state of an existing claim.
@Composable internal fun LfMatches(snapshot: LfSnapshot, onDone: () -> Unit, onAction: (String) -> Unit) {
    val username = rememberBiodataValue("username", "")
    val coroutine = rememberCoroutineScope()
    // Keying by match id lets every card keep its own draft. The map survives recomposition but is
    // lost when this composable leaves composition.
    val proofs = remember { mutableStateOf(mapOf<String, String>()) }
    // A match whose status turns RESOLVED drops out of the list on the next snapshot.
    val ownerMatches = snapshot.matches.filter { it.side == "OWNER" && it.status != "RESOLVED" }
    if (ownerMatches.isEmpty()) {
        Text("No probable matches yet. Talsadex will compare new found reports as they arrive.", color = Color(0xFF667085), fontSize = 13.sp)
        return
    }
    ownerMatches.forEach { match ->
        val existing = snapshot.claims.firstOrNull { it.matchId == match.id && it.side == "CLAIMANT" }
        Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = MaterialTheme.shapes.medium, color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(match.foundItem, fontWeight = FontWeight.SemiBold)
                        Text("${match.foundCategory} · ${match.foundLocation}", color = Color(0xFF667085), fontSize = 12.sp)
                    }
                    // toInt truncates the score, so 87.9 is shown as 87%.
                    Text("${match.score.toInt()}%", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                }
                Text(match.reasons.joinToString(" · "), color = Color(0xFF667085), fontSize = 11.sp)
                if (match.returnRequirement == "OFFICIAL_HANDOFF") Text("Official handoff required", color = Color(0xFF9A3412), fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                if (existing == null) {
                    val proof = proofs.value[match.id].orEmpty()
                    // Adding a pair builds a new map, and assigning that map to the state is what
                    // triggers recomposition.
                    LfField(proof, { value -> proofs.value = proofs.value + (match.id to value) }, "Private proof to claim")
                    // The state holder is passed rather than the current string, so claimLfMatch
                    // reads the map as it stands when it runs.
                    Button(onClick = { coroutine.launch { claimLfMatch(username, match, proofs, onAction, onDone) } }, modifier = Modifier.fillMaxWidth()) {
                        Text("Submit proof")
                    }
                } else {
                    // Underscores become spaces, so PENDING_REVIEW is shown as PENDING REVIEW.
                    Text("${existing.state.replace('_', ' ')} · ${existing.reason}", fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}
