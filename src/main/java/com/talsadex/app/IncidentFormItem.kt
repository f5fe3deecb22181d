/*
 * Draws a rounded card inside a lazy list where the user types an incident location and, once a
 * police offense is chosen, an incident date. The three MutableState holders come from the caller,
 * and the fields write edits straight back into them. invoke runs as an extension on
 * LazyItemScope, so it is called from within a lazy list item block.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class IncidentFormItem(
    private val incidentLocation: MutableState<String>,
    private val selectedPolice: MutableState<PoliceOffense?>,
    private val incidentDate: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Column(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Incident location", fontWeight = FontWeight.SemiBold)
                // Each keystroke replaces incidentLocation.value, and recomposition then shows the
                // new text.
                OutlinedTextField(
                    incidentLocation.value,
                    { incidentLocation.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Location") },
                    placeholder = { Text("Where it happened") },
                )
                // The date field is only offered once a police offense has been chosen.
                if (selectedPolice.value != null) {
                    // The date is kept as raw typed text with no parsing here. When the field is
                    // hidden again, the old value stays in incidentDate because nothing clears it.
                    OutlinedTextField(
                        incidentDate.value,
                        { incidentDate.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Incident date YYYY-MM-DD") },
                        singleLine = true,
                    )
                }
                // This notice shows whether or not an offense is selected.
                Text(
                    "The last 30 days are supported. Older incidents remain eligible for lawful review. The report is an allegation, not a finding.",
                    fontSize = 12.sp,
                )
            }
        }
    }
}
