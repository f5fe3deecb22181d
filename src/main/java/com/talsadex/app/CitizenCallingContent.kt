/*
 * Shows the signed-in citizen's calling profile. A single fetch per username fills either the
 * profile or an error message. The screen then shows progress, the error, or the profile with its
 * family fits ordered from best fit down. Both state holders are keyed on the username, so
 * switching accounts starts again from empty and fetches again.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

/**
 * "Nature": the citizen's calling profile: stage, the calling found so far and how each calling
 * family fits on passion, talent, purpose and livelihood. A calling is confirmed only from the
 * policy's confirmation age.
 */
@Composable
fun CitizenCallingContent() {
    val username = CitizenAccountSession.currentUsername()
    // Keyed on username, so another account never shows the previous citizen's profile. Null means
    // not loaded yet.
    var profile by remember(username) { mutableStateOf<CitizenCallingProfile?>(null) }
    var error by remember(username) { mutableStateOf<String?>(null) }
    LaunchedEffect(username) {
        // runCatching would also catch the cancellation raised when the effect leaves composition
        // or the username changes, so CancellationException is rethrown. Any other failure becomes
        // the error text, with a fallback when it has no message.
        runCatching { CitizenStateApi.calling(username) }.onSuccess { profile = it }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Calling profile unavailable" }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Nature", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("What you are drawn to, good at, serve and can live from.", color = Color(0xFF667085), fontSize = 12.sp)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        val p = profile
        // Three cases follow from the two values. With no profile and no error, the progress bar
        // shows. With an error but no profile, only the error line above shows. Otherwise the
        // profile renders. return@Column ends only this Column's content.
        if (p == null) { if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth()); return@Column }
        Text("Stage: ${p.stage} · ${p.callingState}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The family name is appended in parentheses only when present: label "X" with a blank
        // family gives "Calling: X". A blank label replaces the whole line, whatever the family.
        Text(
            if (p.primaryCallingLabel.isBlank()) "No calling identified yet."
            else "Calling: ${p.primaryCallingLabel}" + if (p.primaryFamilyName.isNotBlank()) " (${p.primaryFamilyName})" else "",
            fontSize = 13.sp,
        )
        Text("A calling is confirmed from age ${p.confirmationAge}.", color = Color(0xFF667085), fontSize = 11.sp)
        // Best fit first.
        p.fits.sortedByDescending { it.fitScore }.forEach { f ->
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color(0xFFF7F8FA)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("${f.callingLabel} · ${f.familyName}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    // %.0f rounds each score half-up to a whole number using the default locale,
                    // so a fitScore of 72.5 shows as "Fit 73".
                    Text("Fit ${"%.0f".format(f.fitScore)} · ${f.fitState}", fontSize = 12.sp)
                    Text(
                        "Passion ${"%.0f".format(f.passionScore)} · Talent ${"%.0f".format(f.talentScore)} · Purpose ${"%.0f".format(f.purposeScore)} · Livelihood ${"%.0f".format(f.livelihoodScore)}",
                        color = Color(0xFF344054), fontSize = 11.sp,
                    )
                    if (f.evidenceSummary.isNotBlank()) Text(f.evidenceSummary, color = Color(0xFF667085), fontSize = 11.sp)
                }
            }
        }
    }
}
