/*
 * Draws one biodata section as a vertical stack of rows, picking a row type from each field's key.
 * Editable rows read their text from the caller's snapshot map and write edits back under the same
 * key, so the map owner sees every change. The date-of-birth row never writes to the map itself.
 * It only raises the caller's date picker flag. The age row shows the age string the caller
 * computed.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BiodataSectionColumn(
    section: BiodataSection,
    computedAge: String,
    values: SnapshotStateMap<String, String>,
    showDatePicker: MutableState<Boolean>
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        section.fields.forEachIndexed { index, field ->
            // Special handling: show computed age field
            if (field.key == "age") {
                NativeCalculatedField(
                    label = field.label,
                    value = computedAge,
                    helper = "Calculated from date of birth"
                )
            } else if (field.key == "date_of_birth") {
                // A key missing from the map shows as empty text.
                val currentVal = values[field.key] ?: ""
                NativeDateField(field.label, currentVal) {
                    showDatePicker.value = true
                }
            } else if (field.key in setOf("previous_residences", "skills", "activities", "description", "goals")) {
                val currentVal = values[field.key] ?: ""
                NativeMultilineField(field.label, currentVal) { newVal ->
                    values[field.key] = newVal
                }
            } else {
                val currentVal = values[field.key] ?: ""
                NativeInlineField(field.label, currentVal) { newVal ->
                    values[field.key] = newVal
                }
            }

            // Dividers go only between rows. With three fields, indices 0 and 1 get one and the
            // last does not; an empty section draws nothing.
            if (index < section.fields.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 14.dp),
                    color = Color(0xFFF0F0F2)
                )
            }
        }
    }
}
