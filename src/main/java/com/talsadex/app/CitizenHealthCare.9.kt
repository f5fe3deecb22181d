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

private val healthInk = Color(0xFF101828)
private val healthLine = Color(0xFFE3E8EF)

// Lists each referral as a card with its capability, state, route, reason and case id.
@Composable
private fun HealthReferrals(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.referrals.isEmpty()) {
            HealthEmpty("No referrals or transfers.")
        }
        // An empty list draws no cards, so only the placeholder above shows.
        data.referrals.forEach { referral ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                color = Color.White,
                border = BorderStroke(1.dp, healthLine)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Weight 1f gives the capability all width the pill leaves, so a long
                        // capability wraps instead of pushing the state pill out of the row.
                        Text(referral.capability, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(referral.state)
                    }
                    // A blank end of the route is shown as a pending placeholder, so neither side
                    // of the arrow is ever empty.
                    Text("${referral.from.ifBlank { "Source pending" }} → ${referral.to.ifBlank { "Destination pending" }}", color = healthMuted, fontSize = 11.sp)
                    // A blank reason is skipped entirely, so no empty line or 5dp gap appears.
                    if (referral.reason.isNotBlank()) Text(referral.reason, modifier = Modifier.padding(top = 5.dp), color = healthInk, fontSize = 11.sp)
                    // The case id is always drawn, even when blank.
                    Text(referral.caseId, modifier = Modifier.padding(top = 5.dp), color = healthMuted, fontSize = 9.sp)
                }
            }
        }
    }
}
