/*
 * Draws one tappable candidate card in Compose and keeps no state of its own, so each
 * recomposition redraws it from the candidate and busy values the caller passes in. Taps go back
 * to the caller through two lambdas: the avatar and the text column share onOpenProfile, and the
 * full-width button calls onChoose.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isNotBlank

// Profile card that lists a candidate's avatar, name, details and compatibility, with a
// button to choose them. Avatar and details open the profile only when it has a slug.
@Composable
internal fun ChoiceProfileCard(candidate: CitizenOfficialCandidate, busy: Boolean, onOpenProfile: () -> Unit, onChoose: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF8FAFC)) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank profileSlug disables this click, so onOpenProfile is never called from
                // the avatar. The same check on the text column keeps the two tap targets in step.
                Box(Modifier.clickable(enabled = candidate.profileSlug.isNotBlank(), onClick = onOpenProfile)) {
                    RelationshipAvatar(candidate.name, candidate.photoUrl)
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column all width left after the avatar and spacer, which
                // keeps the percentage pinned at the row's right edge.
                Column(Modifier.weight(1f).clickable(enabled = candidate.profileSlug.isNotBlank(), onClick = onOpenProfile)) { Text(candidate.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text(personMeta(candidate.age, candidate.occupation, candidate.location), color = Color(0xFF667085), fontSize = 11.sp) }
                // toInt drops any fraction instead of rounding, so a compatibility of 87.9 shows
                // as 87%.
                Text("${candidate.compatibility.toInt()}%", color = Color(0xFF1266E9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // While busy is true the button ignores taps, so onChoose cannot fire again until the
            // caller clears busy.
            val choiceEnabled = !busy
            Button(onClick = onChoose, modifier = Modifier.fillMaxWidth(), enabled = choiceEnabled) { Text("Elegir", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
