package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val healthLine = Color(0xFFE3E8EF)

@Composable
private fun HealthAppointmentDialog(
    facilities: List<CitizenHealthFacility>,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String, String) -> Unit,
) {
    // Falls back to "" when there are no facilities. Without keys, remember keeps the first choice
    // even if the list changes later.
    var selectedFacility by remember { mutableStateOf(facilities.firstOrNull()?.id ?: "") }
    var clinicUnit by remember { mutableStateOf("Primary Care") }
    var appointmentType by remember { mutableStateOf("CONSULTATION") }
    var scheduledAt by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            LoadingButton(
                text = "Request",
                onClick = {
                    if (
                        scheduledAt.isNotBlank() &&
                        reason.isNotBlank()
                    ) {
                        // Only a non-blank date/time and reason gate submission; the clinic and
                        // type may be blank, and the facility is "" when the list was empty.
                        // Nothing here closes the dialog after onSubmit.
                        onSubmit(
                            selectedFacility,
                            clinicUnit,
                            appointmentType,
                            scheduledAt,
                            reason,
                        )
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Budget Appointment", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Facility", color = healthMuted, fontSize = 11.sp)
                // Rows are matched by id, so facilities sharing an id highlight and select
                // together.
                facilities.forEach { item ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedFacility = item.id },
                        shape = RoundedCornerShape(10.dp),
                        color = if (selectedFacility == item.id) Color(0xFFEAF2FF) else Color.White,
                        border = BorderStroke(1.dp, healthLine),
                    ) {
                        HealthFacilityRow(item = item, selected = selectedFacility == item.id)
                    }
                }
                TalsadexTextField(
                    value = clinicUnit,
                    onValueChange = { clinicUnit = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clinic") },
                    singleLine = true,
                )
                // Input is uppercased on every edit, so "follow-up" is stored and submitted as
                // "FOLLOW-UP".
                TalsadexTextField(
                    value = appointmentType,
                    onValueChange = { appointmentType = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Type") },
                    singleLine = true,
                )
                // The date/time is kept as free text and is never parsed here; it only has to be
                // non-blank.
                TalsadexTextField(
                    value = scheduledAt,
                    onValueChange = { scheduledAt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Date/Time") },
                    singleLine = true,
                )
                // This field is left multi-line, unlike the others.
                TalsadexTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reason") },
                )
            }
        },
    )
}
