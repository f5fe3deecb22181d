/*
 * Renders a read-only card for one past relationship, built from a CitizenRelationshipHistory row
 * and its process. The card shows a heading and a status/term line, then an optional agreement
 * title, then the contributions. Each contribution appears in its own inner panel with its type,
 * title and detail, and its monthly amount or weekly hours when set.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RelationshipHistoryCard(row: CitizenRelationshipHistory) {
    val process = row.process
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E7EC))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // ifBlank also catches whitespace-only labels, so the heading is never visually empty.
            Text(
                text = row.partnerLabel.ifBlank { "Past relationship" },
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            // Status and term range, leaving out any blank part
            Text(
                text = listOf(
                    process.status.replace("_", " "),
                    listOf(process.termStart, process.termEnd).filter { it.isNotBlank() }.joinToString(" → ")
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color(0xFF667085),
                fontSize = 11.sp
            )
            HorizontalDivider()
            // When agreement is null, the safe call yields a null title and isNullOrBlank returns
            // true, so the title shows only for a present, non-blank agreement title; orEmpty
            // below only satisfies the nullable type.
            if (process.agreement?.title.isNullOrBlank().not()) {
                Text(process.agreement?.title.orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            }
            Text("Contributions", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            // The "Contributions" header above always renders, so an empty list gets an
            // explanatory note rather than a bare header.
            if (row.contributions.isEmpty()) {
                Text("No line-item contribution record was stored for this older relationship.", color = Color(0xFF98A2B3), fontSize = 11.sp)
            } else {
                row.contributions.forEach { item ->
                    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = Color(0xFFF8FAFC)) {
                        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("${item.type.lowercase().replaceFirstChar { it.uppercase() }} · ${item.label}", fontSize = 11.sp, color = Color(0xFF555A65))
                            Text(item.detail, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            // Payments carry a monthly amount; duties their weekly hours.
                            if (item.amount > 0) Text("${item.currency} ${"%,.2f".format(item.amount)} / month", fontSize = 10.sp, color = Color(0xFF555A65))
                            if (item.hoursPerWeek > 0) Text("${item.hoursPerWeek} hours/week", fontSize = 10.sp, color = Color(0xFF555A65))
                        }
                    }
                }
            }
        }
    }
}
