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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val healthLine = Color(0xFFE3E8EF)

@Composable
private fun HealthMedicines(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // When the list is empty, only this placeholder is drawn.
        if (data.prescriptions.isEmpty()) HealthEmpty("No medicines recorded.")
        data.prescriptions.forEach { record ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
                Column(Modifier.padding(14.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Weight gives the name the leftover width, so the state pill stays at the
                        // right edge and long names wrap.
                        Text(record.medication, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(record.state)
                    }
                    // Blank fields are dropped so no stray separators appear: dose "5 mg", route
                    // "", frequency "twice daily" gives "5 mg · twice daily". If every field is
                    // blank, an empty line is still drawn.
                    Text(listOf(record.dose, record.route, record.frequency, record.duration).filter { it.isNotBlank() }.joinToString(" · "), color = healthMuted, fontSize = 11.sp)
                    Text(record.caseId, modifier = Modifier.padding(top = 5.dp), color = healthMuted, fontSize = 9.sp)
                }
            }
        }
    }
}
