/*
 * Renders a button that passes the five current field values to onBook.
 */
package com.talsadex.app

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HealthAppointmentDialogButton(
    onBook: (String, String, String, String, String) -> Unit,
    facility: MutableState<String>,
    clinic: MutableState<String>,
    type: MutableState<String>,
    at: MutableState<String>,
    reason: MutableState<String>,
) {
    // enabled reads the states during composition, so it updates as the fields change; facility
    // "A", clinic "B" and at " " stay disabled because " " is blank.
    Button(
        onClick = { onBook(facility.value, clinic.value, type.value, at.value, reason.value) },
        // Type and reason are optional; facility, clinic and time are required.
        enabled = facility.value.isNotBlank() && clinic.value.isNotBlank() && at.value.isNotBlank(),
        content = `ComposableSingletons$CitizenHealthCareKt`.`lambda-7`,
    )
}
