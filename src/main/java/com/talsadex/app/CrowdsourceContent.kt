/*
 * Renders a form for adding a person, and every field is bound to a MutableState that the caller
 * owns, so each input and confidence chip writes straight into the caller's state. The submit
 * button is enabled only while no submission is running and the name is not blank. Pressing it
 * sets submitting to true and then launches submitCrowdPerson in the given scope, passing it all
 * the state holders and onAction. Nothing in this function sets submitting back to false.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CrowdsourceContent(
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    name: MutableState<String>,
    city: MutableState<String>,
    occupation: MutableState<String>,
    relationship: MutableState<String>,
    source: MutableState<String>,
    sourceUrl: MutableState<String>,
    confidence: MutableState<String>,
    submitting: MutableState<Boolean>,
    people: MutableState<List<CrowdPerson>>,
    showForm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Add person", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(10.dp))

        CrowdInput("Full name", name.value, { name.value = it }, "Required")
        CrowdDivider()
        CrowdInput("City", city.value, { city.value = it }, "Optional")
        CrowdDivider()
        CrowdInput("Occupation", occupation.value, { occupation.value = it }, "Optional")
        CrowdDivider()
        CrowdInput("How you know them", relationship.value, { relationship.value = it }, "Friend, colleague, classmate…")
        CrowdDivider()
        CrowdInput("Source / evidence", source.value, { source.value = it }, "Firsthand, public record, article…")
        CrowdDivider()
        CrowdInput("Source URL", sourceUrl.value, { sourceUrl.value = it }, "Optional")

        Spacer(modifier = Modifier.height(14.dp))
        Text("CONFIDENCE", color = Color(0xFF667085), fontSize = 10.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(7.dp))
        // The three chips share one confidence state, so picking one replaces the earlier choice.
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            CrowdConfidenceChip("FIRSTHAND", "I know them", confidence.value) { confidence.value = it }
            CrowdConfidenceChip("SOURCED", "Public source", confidence.value) { confidence.value = it }
            CrowdConfidenceChip("UNCERTAIN", "Not sure", confidence.value) { confidence.value = it }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // A name made only of whitespace counts as blank, so a name such as "  " keeps the button
        // disabled, just like an empty one.
        val canSubmit = !submitting.value && name.value.isNotBlank()
        Button(
            onClick = {
                if (name.value.isBlank()) {
                    onAction("Name is required")
                    return@Button
                }
                submitting.value = true
                scope.launch {
                    // The MutableState holders are passed themselves, not their current values, so
                    // the call can both read the fields and write results back to the form and its
                    // caller.
                    submitCrowdPerson(
                        name, city, occupation, relationship, source, sourceUrl,
                        confidence, people, showForm, submitting, onAction
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = canSubmit,
            content = { SubmitButtonLabel(submitting.value) }
        )

    }
}
