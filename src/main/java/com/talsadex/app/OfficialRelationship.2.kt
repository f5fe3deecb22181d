/*
 * Two stateless Compose cards for the relationship screens: a notice that matching is locked until
 * a given age, and a private summary of how many relationship slots are filled and available. Both
 * render only from their arguments.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compares no age itself; unlockAge is shown in the heading exactly as passed.
 */
@Composable
fun MatchingLockedUntilTwelve(unlockAge: Int) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = Color(0xFFF8FAFC), border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Matching unlocks at age $unlockAge", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("Peer relationships remain outside the matching system before then.", color = Color(0xFF667085), fontSize = 11.sp)
        }
    }
}

/**
 * The state test is an exact, case-sensitive match on "VACANT", so any other state string,
 * including lowercase "vacant", counts as occupied.
 */
@Composable
internal fun CapacitySummaryCard(
    policy: CitizenRelationshipCapacityPolicy,
    list: List<CitizenRelationshipSlot>,
    grade: String,
    allowedSlots: Int
) {
    // Every slot that is not vacant holds a relationship.
    val occupied = list.count { it.state != "VACANT" }
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = Color(0xFFF4F7FF), border = BorderStroke(1.dp, Color(0xFFDCE6FF))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // For example, five slots with two VACANT, allowedSlots 4 and slotCount 6 read "3
            // relationships · 4 / 6 slots available"; allowedSlots is not clamped to slotCount.
            Text("$occupied relationships \u00b7 ${allowedSlots} / ${policy.slotCount} slots available", fontWeight = FontWeight.SemiBold)
            Text("Reputation $grade \u00b7 ${policy.optionCount} choices per vacant slot", color = Color(0xFF475467), fontSize = 12.sp)
            // The policy's principle text is displayed verbatim as a footnote.
            Text(policy.capacityPrinciple, color = Color(0xFF667085), fontSize = 11.sp)
        }
    }
}
