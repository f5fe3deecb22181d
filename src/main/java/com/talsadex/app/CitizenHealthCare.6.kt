package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
private fun HealthEncounterCard(encounter: CitizenHealthEncounter) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Underscores become spaces, so "HOME_VISIT" shows as "HOME VISIT". The weight
                // lets a long title wrap while the state pill keeps its place at the end of the
                // row.
                Text(encounter.type.replace("_", " "), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                HealthPill(encounter.state)
            }
            Text(encounter.facilityName, color = healthMuted, fontSize = 11.sp)
            // Blank location and disposition lines are left out entirely, while the facility name
            // and case id are always shown, even when empty.
            if (encounter.location.isNotBlank()) Text(encounter.location, color = healthMuted, fontSize = 11.sp)
            if (encounter.disposition.isNotBlank()) Text("Disposition · ${encounter.disposition}", color = healthInk, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            Text(encounter.caseId, color = healthMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}
