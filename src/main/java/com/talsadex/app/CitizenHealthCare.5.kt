package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val healthInk = Color(0xFF101828)
private val healthLine = Color(0xFFE3E8EF)

@Composable
private fun HealthAppointmentCard(
    appointment: CitizenHealthAppointment,
    onCancel: (() -> Unit)?,
) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = Color.White,
        border = BorderStroke(1.dp, healthLine),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The weighted clinic name takes all width left over after the pill, keeping the
                // state pill pinned to the right edge.
                Text(
                    appointment.clinic,
                    color = healthInk,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                HealthPill(appointment.state)
            }
            // Fall back to the facility id when no facility name is known.
            Text(
                appointment.facilityName.takeIf { it.isNotBlank() } ?: appointment.facilityId,
                color = healthMuted,
                fontSize = 11.sp,
            )
            Text(appointment.scheduledAt, color = healthInk, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            // A blank reason is skipped rather than drawn empty, so no stray top padding appears.
            if (appointment.reason.isNotBlank()) {
                Text(appointment.reason, color = healthMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
            Text(appointment.caseId, color = healthMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 5.dp))
            // Passing null for onCancel hides the Cancel button entirely, so callers decide per
            // appointment whether cancelling is offered.
            if (onCancel != null) {
                // End alignment puts the button at the card's right edge.
                TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.End)) {
                    Text("Cancel")
                }
            }
        }
    }
}

@Composable
private fun HealthCareList(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The empty message is shown only when there are no encounters; forEach then draws
        // nothing.
        if (data.encounters.isEmpty()) HealthEmpty("No care encounters yet.")
        data.encounters.forEach { HealthEncounterCard(it) }
    }
}
