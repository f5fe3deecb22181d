/*
 * Shows one user's reputation. The score is fetched off the main thread, then drawn as a gauge, a
 * grade and standing, a breakdown by factor, owner-only adjustments, and fixed explanatory text.
 * Loaded data, the error message and the busy flag are all keyed to the username. A retry counter
 * restarts the load, and both the Retry and Refresh buttons increment it. A failed load keeps any
 * earlier data on screen and shows the error above it.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun ReputationCreditScreen(username: String) {
    // Keying remember on username resets all four values when the user changes. The screen then
    // starts over in loading state and never shows the previous user's reputation.
    var data by remember(username) { mutableStateOf<CreditReputation?>(null) }
    var error by remember(username) { mutableStateOf<String?>(null) }
    var busy by remember(username) { mutableStateOf(true) }
    // Only the value change matters. Each increment is a new key for the effect below, which
    // reruns the fetch even for the same username.
    var retry by remember(username) { mutableIntStateOf(0) }
    // Changing either key cancels the running load and starts a new one. A stale fetch's result is
    // therefore never written after a newer one starts.
    LaunchedEffect(username, retry) {
        busy = true
        // fetchCreditReputation runs on the IO dispatcher so the network or disk work stays off
        // the UI thread. On success the result replaces data and clears any earlier error.
        runCatching { withContext(Dispatchers.IO) { fetchCreditReputation(username) } }
            .onSuccess { data = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Unable to retrieve reputation" }
        // This line is reached after success or an ordinary failure. When the block is cancelled,
        // the rethrow above skips it, and the next launched effect sets busy to true again anyway.
        busy = false
    }
    Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState())) {
        // The bar appears while loading. During a retry or refresh it sits above the old data,
        // because data is not cleared before fetching.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error text and its Retry button render together. Tapping Retry bumps the counter,
        // and the next success sets error back to null.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp)); TextButton({ retry++ }) { Text("Retry") } }
        data?.let { rep ->
            Text(rep.name, color = Color(0xFF677386), fontSize = 14.sp, modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp))
            Text("Reputation", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 12.dp))
            Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(18.dp), color = Color(0xFFF5F7FB)) {
                Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("CURRENT REPUTATION SCORE", color = Color(0xFF677386), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(13.dp))
                    Box(Modifier.size(184.dp), contentAlignment = Alignment.Center) {
                        // The score is clamped before dividing, so out-of-range values show an
                        // empty or full ring. For example, 735 gives 735 / 1000f = 0.735 of the
                        // ring, 1200 gives 1.0, and -5 gives 0.0.
                        CircularProgressIndicator({ rep.score.coerceIn(0, 1000) / 1000f }, Modifier.fillMaxSize(), color = Color(0xFF245CCB), strokeWidth = 13.dp, trackColor = Color(0xFFE1E7F0))
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The number shows the raw score even when the ring was clamped.
                            Text(rep.score.toString(), fontSize = 53.sp, fontWeight = FontWeight.ExtraBold)
                            Text("out of 1,000", color = Color(0xFF677386), fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(13.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF15191F)) {
                            // Grade and standing are both derived from the same score passed as a
                            // Double, so the badge and its label always describe one value.
                            Text(ReputationEngine.gradeFor(rep.score.toDouble()), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp))
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(ReputationEngine.standingFor(rep.score.toDouble()), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(15.dp))
                    // This bar uses the same clamped fraction as the ring above, so both fill to
                    // the same proportion.
                    LinearProgressIndicator({ rep.score.coerceIn(0, 1000) / 1000f }, Modifier.fillMaxWidth().height(6.dp), color = Color(0xFF245CCB), trackColor = Color(0xFFE1E7F0))
                    Row(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("0", color = Color(0xFF677386), fontSize = 11.sp)
                        // The middle label is fixed text. SpaceBetween places it near the centre
                        // of the row, not at the 40% mark of the bar.
                        Text("400 · Passing", color = Color(0xFF677386), fontSize = 11.sp)
                        Text("1,000", color = Color(0xFF677386), fontSize = 11.sp)
                    }
                    // A blank asOf hides the update line entirely instead of printing an empty
                    // date.
                    if (rep.asOf.isNotBlank()) Text("Records updated ${rep.asOf}", color = Color(0xFF677386), fontSize = 11.sp, modifier = Modifier.padding(top = 13.dp))
                }
            }
            Text("What affects the score", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp))
            // One block is drawn per factor in list order. Each block has its own clamped 0 to
            // 1000 bar and a divider after it.
            rep.factors.forEach { f ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(f.name, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("${f.score} / 1,000", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(f.note, color = Color(0xFF677386), fontSize = 12.sp)
                    LinearProgressIndicator({ f.score.coerceIn(0, 1000) / 1000f }, Modifier.fillMaxWidth().height(5.dp), color = Color(0xFF245CCB), trackColor = Color(0xFFE1E7F0))
                    // Contribution is rounded to the nearest whole point for display. For example,
                    // 412.5 shows as 413 and 412.4 as 412.
                    Text("${f.weight}% weight · ${f.contribution.roundToInt()} weighted points", color = Color(0xFF677386), fontSize = 12.sp)
                }
                HorizontalDivider(Modifier.padding(horizontal = 20.dp), color = Color(0xFFE9EBEF))
            }
            // Adjustment history is shown only when rep.owner is true. Other viewers see just the
            // factors and explanatory text.
            if (rep.owner) {
                Text("Recent verified adjustments", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp))
                // An empty list shows a placeholder. The forEach below then draws nothing.
                if (rep.adjustments.isEmpty()) Text("No adjustments recorded.", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Color(0xFF677386), fontSize = 13.sp)
                rep.adjustments.forEach { adjustment ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Only the first character is uppercased, so "approved by panel"
                            // becomes "Approved by panel".
                            val action = adjustment.action.replaceFirstChar { it.uppercase() }
                            Text("$action · ${adjustment.outcome}", Modifier.weight(1f), fontSize = 14.sp)
                            // Positive points get an explicit plus, and negatives already carry
                            // their minus sign. Zero shows as "0" in green, since red is used only
                            // below zero.
                            Text((if (adjustment.points > 0) "+" else "") + adjustment.points, color = if (adjustment.points < 0) Color(0xFFAB2626) else Color(0xFF187747), fontWeight = FontWeight.Bold)
                        }
                        Text(adjustment.date, color = Color(0xFF677386), fontSize = 11.sp)
                        // A blank expiry string omits the line, for adjustments that do not
                        // expire.
                        if (adjustment.expires.isNotBlank()) Text("Expires ${adjustment.expires}", color = Color(0xFF677386), fontSize = 11.sp)
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F2))
                }
            }
            Text("Understanding your score", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 8.dp))
            // The weights in this sentence are literal text and are not read from rep.factors.
            Text("Foundation 70% · Life Plan 20% · Declaration 10%. Verified changes may affect the result. This is a civic reputation assessment, not a financial credit rating.", Modifier.padding(horizontal = 20.dp), color = Color(0xFF677386), fontSize = 13.sp, lineHeight = 19.sp)
            Text("Historical score charts are unavailable until verified score snapshots exist. Event-level records are visible only to their owner.", Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = Color(0xFF677386), fontSize = 12.sp, lineHeight = 18.sp)
            Text("Grade scale", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 7.dp))
            // The grade table comes from ReputationBands, laid out inside this padded column.
            Column(Modifier.padding(horizontal = 20.dp)) { ReputationBands() }
            // Refresh shares the retry counter, so it reloads through the same effect as the Retry
            // button.
            TextButton({ retry++ }, Modifier.align(Alignment.CenterHorizontally)) { Text("Refresh") }
            Spacer(Modifier.height(24.dp))
        }
    }
}
