/*
 * Shows a reputation score and letter grade in three places: a compact chip, a bordered grade box
 * and a full scrolling screen. rememberReputation feeds all three. It shows inputs from
 * ReputationStore.load right away, swaps in the result of loadReputationInputs when that call
 * succeeds, and keeps a ReputationResult from ReputationEngine.calculate in step with whichever
 * inputs are current. The screen stacks a score hero, one row per result component, fixed
 * explanatory text and a static grade-band table. Each composable that calls rememberReputation
 * runs its own load and calculation, so two callers on screen fetch twice.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun rememberReputation(): ReputationResult {
    val ctx = LocalContext.current
    // With no keys, remember reads the store once when this call enters composition and reuses
    // that value on every recomposition after.
    val initial = remember { ReputationStore.load(ctx) }
    // produceState has no keys, so its coroutine starts once per entry into composition and later
    // recompositions do not fetch again; until it finishes, remote.value is the stored inputs.
    val remote = produceState(initialValue = initial) {
        // Any exception from the IO load becomes the stored inputs again, so a failed fetch leaves
        // the locally loaded figures on screen rather than clearing them.
        value = runCatching { withContext(Dispatchers.IO) { loadReputationInputs() } }
            .getOrDefault(initial)
    }
    // Keyed on the inputs value, so calculate reruns only when produceState publishes a different
    // value, not on every recomposition.
    return remember(remote.value) { ReputationEngine.calculate(remote.value) }
}

@Composable
fun ReputationChip(onClick: () -> Unit) {
    val r = rememberReputation()
    // Positional arguments are modifier, shape and colour; the whole surface is the click target.
    Surface(Modifier.clickable(onClick = onClick), MaterialTheme.shapes.medium, Color(0xFFF1F2F4)) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(r.grade, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            Text("Reputation", color = Color(0xFF5F6368), fontSize = 13.sp)
        }
    }
}

@Composable
fun ReputationGradeBox(modifier: Modifier = Modifier, grade: String? = null) {
    // When a grade is passed in, the elvis branch never calls rememberReputation, so no store read
    // or remote load happens for this box.
    val g = grade ?: rememberReputation().grade
    Surface(modifier, MaterialTheme.shapes.medium, Color.White, border = BorderStroke(1.dp, Color(0xFFD9DDE3))) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("REPUTATION", color = Color(0xFF73737A), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("Letter grade", color = Color(0xFF85858B), fontSize = 12.sp)
            }
            Text(g, color = Color(0xFF202024), fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * roundToInt rounds to the nearest whole number with halves going up, so 612.5 shows as "613" and
 * 612.4 as "612".
 */
fun formatReputationScore(score: Double): String = score.roundToInt().toString()

@Composable
fun ReputationScreen(onBack: () -> Unit) {
    val r = rememberReputation()
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 4.dp)) {
                Text("‹ Home", color = Color(0xFF5F6368), fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(8.dp))
            Text("Reputation", fontSize = 21.sp, fontWeight = FontWeight.Bold)
        }

        ReputationScoreHero(r)

        Text(
            "SCORE BREAKDOWN",
            Modifier.padding(start = 20.dp, top = 22.dp, bottom = 6.dp),
            color = Color(0xFF77777E),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // A divider is drawn only when i is below lastIndex, so rows are separated but nothing
        // trails the last one; an empty components list draws neither rows nor dividers.
        r.components.forEachIndexed { i, component ->
            ReputationComponentRow(component)
            if (i < r.components.lastIndex) HorizontalDivider(
                Modifier.padding(start = 20.dp),
                color = Color(0xFFF0F0F2),
            )
        }

        HorizontalDivider(Modifier.padding(top = 8.dp), color = Color(0xFFECECEE), thickness = 7.dp)
        Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text("HOW IT WORKS", color = Color(0xFF77777E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Text(
                "Earned standing comes from Reputation alone—not age, nationality, religion, culture, wealth or status.",
                color = Color(0xFF303039),
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(9.dp))
            // These percentages are fixed text; nothing here reads component.weight, so the line
            // does not change if the weights in the result do.
            Text(
                "Foundation 70% · Life Plan 20% · Declaration 10%",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                "Your Reputation is scored from 0 to 1,000. Foundation carries most of the score, while your current Life Plan and quarterly Declaration complete it.",
                color = Color(0xFF67676E),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(22.dp))
            Text("LETTER GRADES", color = Color(0xFF77777E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            ReputationBands()
        }
    }
}

@Composable
private fun ReputationScoreHero(r: ReputationResult) {
    // Maps the 0–1,000 score to a fraction for both indicators, e.g. 612 gives 0.612; coerceIn
    // keeps a score below 0 or above 1,000 from drawing outside the track.
    val progress = (r.score / 1000.0).toFloat().coerceIn(0f, 1f)
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        RoundedCornerShape(24.dp),
        Color(0xFFF7F8FA),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("REPUTATION SCORE", color = Color(0xFF77777E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Box(Modifier.size(178.dp), contentAlignment = Alignment.Center) {
                // The lambda form of progress reads the fraction during drawing; the same value
                // drives this ring and the bar below, so the two always match.
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxSize(),
                    strokeWidth = 13.dp,
                    color = Color(0xFF1266E9),
                    trackColor = Color(0xFFE2E5E9),
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The ring's centre shows the rounded score, while progress above uses the
                    // unrounded value.
                    Text(formatReputationScore(r.score), color = Color(0xFF17171A), fontSize = 48.sp, fontWeight = FontWeight.ExtraBold)
                    Text("/ 1,000", color = Color(0xFF77777E), fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(15.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(9.dp), color = Color(0xFF17171A)) {
                    Text(
                        r.grade,
                        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.width(9.dp))
                // standing is shown as given in the result beside the grade badge; nothing here
                // derives it from the score.
                Text(r.standing, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(18.dp))
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = Color(0xFF1266E9),
                trackColor = Color(0xFFE2E5E9),
            )
            Spacer(Modifier.height(7.dp))
            // SpaceBetween with three labels puts "400 passing" at the horizontal middle of the
            // row, not at 40% of the bar's width, so the label does not line up with the 0.4 point
            // of the indicator.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("0", color = Color(0xFF85858B), fontSize = 11.sp)
                Text("400 passing", color = Color(0xFF85858B), fontSize = 11.sp)
                Text("1,000", color = Color(0xFF85858B), fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ReputationComponentRow(component: ReputationComponent) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(component.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(component.note, color = Color(0xFF73737A), fontSize = 12.sp, lineHeight = 17.sp)
            }
            // The raw score is printed with toString, unlike the total, which goes through
            // formatReputationScore.
            Text(component.rawScore.toString(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(9.dp))
        LinearProgressIndicator(
            progress = { component.rawScore / 1000f },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp),
            color = Color(0xFF1266E9),
            trackColor = Color(0xFFE4E6E9),
        )
        Spacer(Modifier.height(5.dp))
        // Only contribution is rounded; weight and maxContribution are printed as they are. For
        // example, weight 70, contribution 559.6 and maxContribution 700 read "70% · 560 / 700
        // points".
        Text("${component.weight}% · ${component.contribution.roundToInt()} / ${component.maxContribution} points", color = Color(0xFF85858B), fontSize = 11.sp)
    }
}

@Composable
fun ReputationBands() {
    // The bands are fixed strings, listed from highest to lowest. Nothing in them is read back
    // from the grading that produced r.grade, so any change to grade boundaries has to be copied
    // here by hand.
    val bands = listOf(
        "A+" to "970–1,000",
        "A" to "930–969",
        "A−" to "900–929",
        "B+" to "850–899",
        "B" to "800–849",
        "B−" to "750–799",
        "C+" to "700–749",
        "C" to "650–699",
        "C−" to "600–649",
        "D+" to "550–599",
        "D" to "500–549",
        "D−" to "400–499",
        "F" to "0–399",
    )
    bands.forEachIndexed { i, (grade, range) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(grade, Modifier.width(44.dp), fontWeight = FontWeight.Bold)
            Text(range, color = Color(0xFF66666D), fontSize = 13.sp)
        }
        // As in the breakdown, dividers go only between bands, giving twelve dividers for the
        // thirteen rows.
        if (i < bands.lastIndex) HorizontalDivider(color = Color(0xFFF0F0F2))
    }
}
