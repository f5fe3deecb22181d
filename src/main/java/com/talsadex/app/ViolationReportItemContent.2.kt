/*
 * Draws a card that edits the name and type of the party involved in a cost-related violation.
 * Both values are MutableState objects owned by the caller, so edits here are seen wherever that
 * state is read, and reading them here makes the card redraw when they change. The selected
 * violation is only read, to choose the label.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CostInvolvedPartyItem(
    private val costInvolvedName: MutableState<String>,
    private val violation: MutableState<ReportViolation?>,
    private val costInvolvedType: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Column(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Person or institution involved", fontWeight = FontWeight.SemiBold)
                // Only the exact id COST-OFFER gets the offering wording; any other id, or no
                // violation, shows the accepting wording.
                OutlinedTextField(
                    value = costInvolvedName.value,
                    onValueChange = { costInvolvedName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (violation.value?.id == "COST-OFFER") "Person or institution offering it" else "Person or institution accepting it") },
                    singleLine = true
                )
                // The key, not the label, is stored, so the State option saves GOVERNMENT into
                // costInvolvedType.
                listOf(
                    "PERSON" to "Person",
                    "BUSINESS" to "Business",
                    "GOVERNMENT" to "State",
                    "ORGANIZATION" to "Organization"
                ).forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.Top) {
                        RadioButton(costInvolvedType.value == key, { costInvolvedType.value = key })
                        // Tapping the label sets the same key as the radio button.
                        Text(label, Modifier.clickable { costInvolvedType.value = key }.padding(top = 11.dp))
                    }
                }
            }
        }
    }
}
