/*
 * Renders the residency-dates part of a citizen form with Compose: a move-in date, a
 * still-living-here toggle, an optional move-out date and a free-text evidence box. Every value
 * lives in MutableState holders the caller passes in, so each edit writes straight into shared
 * state and recomposition redraws from it. The submit button launches submitResidency in the
 * caller's coroutine scope and hands it every holder. While submitting is true, the button is
 * disabled, which blocks a second launch.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns no state itself; each field refers to a holder created elsewhere. search, tab and seq are
 * never read by the form and are only forwarded to submitResidency.
 */
internal class CitizenResidencyForm(private val scope: CoroutineScope, private val from: MutableState<String>, private val living: MutableState<Boolean>, private val to: MutableState<String>, private val evidence: MutableState<String>, private val submitting: MutableState<Boolean>, private val selected: MutableState<JSONObject?>, private val error: MutableState<String?>, private val note: MutableState<String?>, private val search: MutableState<String>, private val tab: MutableIntState, private val seq: MutableIntState) {
    /**
     * The invoke operator lets a caller draw the form by calling the instance like a composable
     * function.
     */
    @Composable operator fun invoke() {
        // Both the row and the checkbox flip living. Ticking it hides the move-out field without
        // clearing to.value. The button check then stops requiring a move-out date.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("When did you live there?", color = resInk, fontWeight = FontWeight.Bold); ResidentDate("Move-in date", from.value) { from.value = it }; Row(Modifier.clickable { living.value = !living.value }, verticalAlignment = Alignment.CenterVertically) { Checkbox(living.value, { living.value = it }); Text("I still live here", color = resInk) }; if (!living.value) ResidentDate("Date you moved out", to.value) { to.value = it }
            // The field starts at two lines and grows to four. Evidence of "  short note  " trims
            // to 10 characters, which is below the 12 the button needs, so the button stays
            // disabled.
            OutlinedTextField(evidence.value, { evidence.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Evidence") }, maxLines = 4, minLines = 2); Text("Your dates stay pending until independent verification. Verified months appear in the counter.", color = resMuted, fontSize = 12.sp)
            // Submittable once a place and dates are chosen and the evidence has at least 12 non-blank-edged characters
            Button({ scope.launch { submitResidency(from, living, to, evidence, submitting, selected, error, note, search, tab, seq) } }, Modifier.fillMaxWidth(), submitting.value.not() && selected.value != null && from.value.isBlank().not() && (living.value || to.value.isBlank().not()) && evidence.value.trim().length >= 12) { ButtonContent(submitting) }
        }
    }
}
