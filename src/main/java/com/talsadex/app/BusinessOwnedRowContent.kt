/*
 * Draws one summary row for a citizen business: name and registration, a permit chip, industry,
 * reputation and capital lines, then three action buttons. The instance holds the business and
 * three callbacks, and calling it inside a composition emits the UI. It keeps no state of its own.
 * Each button only hands the business, or its id, to the matching callback.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BusinessOwnedRowContent(
    private val business: CitizenBusiness,
    private val onOpen: (CitizenBusiness) -> Unit,
    private val onApply: (String) -> Unit,
    private val onTogglePublic: (CitizenBusiness) -> Unit,
)
{
    @Composable
    operator fun invoke() {
                androidx.compose.foundation.layout.Column(Modifier.padding(14.dp)) {
                    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight takes the leftover width, so the status chip keeps its natural
                        // size at the row's right edge.
                        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                            androidx.compose.material3.Text(business.legalName, fontWeight = FontWeight.Bold)
                            // A blank registration number, empty or whitespace only, shows "Not
                            // registered" instead.
                            androidx.compose.material3.Text(
                                if (business.registrationNo.isBlank()) {
                                    "Not registered"
                                } else {
                                    business.registrationNo
                                },
                                color = Color.Gray,
                                fontSize = 10.sp,
                            )
                        }
                        // The chip only displays permitStatus; its click handler does nothing.
                        androidx.compose.material3.AssistChip(
                            onClick = {},
                            label = { androidx.compose.material3.Text(business.permitStatus, fontSize = 10.sp) },
                        )
                    }
                    // A blank industryLabel falls back to industryCode, giving "code · structure".
                    androidx.compose.material3.Text(
                        "${business.industryLabel.ifBlank { business.industryCode }} · ${business.structure}",
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 7.dp),
                    )
                    // A null score reads "Not yet rated"; otherwise it is rounded to a whole
                    // number, so 742.6 shows "743 / 1,000". The grade is appended either way.
                    androidx.compose.material3.Text(
                        "Reputation ${business.reputationScore?.let { value -> "%.0f / 1,000".format(value) } ?: "Not yet rated"} · ${business.reputationGrade}",
                        fontSize = 10.sp,
                        modifier = Modifier.padding(top = 5.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Amounts lose any fraction through toInt, so 1999.9 shows 1999. Runway keeps
                    // one decimal, so 3.46 shows "3.5".
                    androidx.compose.material3.Text(
                        "Capital ${business.capitalStatus} · ${business.verifiedCapital.toInt()} / ${business.requiredCapital.toInt()} · ${"%.1f".format(business.runwayMonths)} mo",
                        fontSize = 10.sp,
                        color = Color.Gray,
                    )
                    androidx.compose.foundation.layout.Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Button(onClick = { onOpen(business) }) { Text("Open") }
                        TextButton(onClick = { onApply(business.id) }) { Text("Advanced IDs") }
                        TextButton(onClick = { onTogglePublic(business) }) {
                            // The label follows the current publicListed flag and only changes
                            // when the row is built with an updated business.
                            Text(if (business.publicListed) "Unlist" else "List on DeepSea")
                        }
                    }
                }
    }
}
