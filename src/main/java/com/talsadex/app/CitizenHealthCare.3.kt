package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val healthInk = Color(0xFF101828)

@Composable
private fun HealthOverview(
    data: CitizenClinicalHealthData,
    onBook: () -> Unit,
    onCoverage: () -> Unit,
) {
    // Summary counts shown in the stat row.
    val upcoming = data.appointments.count { it.state in setOf("SCHEDULED", "CHECKED_IN") }
    // Exclusion list, so an encounter in any state not named here, including an unlisted one,
    // counts as active.
    val active = data.encounters.count { it.state !in setOf("DISCHARGED", "TRANSFERRED", "CANCELLED") }
    val results = data.diagnostics.count { it.state in setOf("RESULTED", "ACKNOWLEDGED") }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Equal weights split the row into three equal-width stats regardless of label length.
            HealthStat("Appointments", upcoming, Modifier.weight(1f))
            HealthStat("Active care", active, Modifier.weight(1f))
            HealthStat("Results", results, Modifier.weight(1f))
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF4F8FF),
        ) {
            Column(Modifier.padding(15.dp)) {
                Text("Your Health record", color = healthInk, fontWeight = FontWeight.Bold)
                Text(
                    "One Case_ID follows care across appointments, facilities, referrals and State workflows. Clinical detail remains purpose-limited.",
                    modifier = Modifier.padding(top = 5.dp),
                    color = healthMuted,
                    fontSize = 12.sp,
                )
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(onClick = onBook) { Text("Book") }
                    OutlinedButton(onClick = onCoverage) { Text("Coverage") }
                }
            }
        }
        Text("Upcoming", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Same state filter as the upcoming count. Keep the two sets matching or the stat and list
        // disagree. Only the first three are shown while the stat gives the full count.
        data.appointments
            .filter { it.state in setOf("SCHEDULED", "CHECKED_IN") }
            .take(3)
            .forEach { HealthAppointmentCard(it, null) }
        // Tests the filtered states, not list emptiness, so a list holding only past appointments
        // still shows the empty message.
        if (data.appointments.none { it.state in setOf("SCHEDULED", "CHECKED_IN") }) {
            HealthEmpty("No upcoming appointments.")
        }
        Text("Recent care", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // No sorting happens here, so which encounters count as recent depends entirely on the
        // order of data.encounters.
        data.encounters.take(3).forEach { HealthEncounterCard(it) }
        if (data.encounters.isEmpty()) {
            HealthEmpty("No care encounters yet.")
        }
    }
}
