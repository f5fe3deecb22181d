/*
 * Builds the body of a civic points card: a pale green outlined card with a heading, then one
 * white rounded row per ledger entry. Each row shows the entry's type, note and time on the left
 * and its signed points on the right. The function returns a composable lambda rather than drawing
 * anything, so CivicPointsItemSurface can pass it straight in as a Surface content slot.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nothing is composed until a caller runs the returned lambda inside composition, and
 * civicPointsData is captured as it was when this function was called.
 */
internal fun CivicPointsSurfaceContent(civicPointsData: CitizenCivicPointsData) = @Composable {
        OutlinedCard(colors = CardDefaults.outlinedCardColors(containerColor = Color(0xFFF1FFF7))) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Your Civic Points Activity", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Entries appear in ledger order, and an empty ledger leaves only the heading.
                civicPointsData.ledger.forEach { activity ->
                    Surface(shape = RoundedCornerShape(14.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Column {
                                Text(activity.type, color = Color(0xFF0F172A), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                Text(activity.note, color = Color(0xFF617287), fontSize = 13.sp)
                                Text(activity.occurredAt, color = Color(0xFF617287), fontSize = 11.sp)
                            }
                            // Credits get a plus sign, so points of 12 show as "+12" and a spend of -5 as "-5".
                            Text("${if (activity.points > 0) "+" else ""}${activity.points}", color = Color(0xFF15803D), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        }
                    }
                }
            }
        }
    }
