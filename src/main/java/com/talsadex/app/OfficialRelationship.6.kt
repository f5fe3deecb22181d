/*
 * Shows one card for the partner assigned in an official process: an avatar, then the name, a meta
 * line and the status, then an action column. Tapping the avatar or the text column calls the same
 * profile callback. The right side shows only a youth label in minor mode. Otherwise it picks
 * buttons from two facts: whether the process agreement has a type, and whether the status equals
 * PENDING_AGREEMENT. The caller owns all actions through callbacks, and busy disables only the
 * state-changing ones.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RelationshipCardBackground = Color(0xFFF8FAFC)

/**
 * busy disables Accept, Revise and the untyped-agreement button, but never Contract, so the
 * contract can be viewed while an action is running.
 */
@Composable
internal fun AssignedPartnerCard(
    slot: CitizenRelationshipSlot,
    process: CitizenOfficialProcess,
    minorMode: Boolean,
    onViewContract: () -> Unit,
    onAccept: () -> Unit,
    onRevise: () -> Unit,
    busy: Boolean,
    onOpenProfile: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = RelationshipCardBackground,
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.Top) {
            // The avatar is wrapped in its own clickable Box, so it opens the profile just like
            // the text column beside it.
            Box(modifier = Modifier.clickable(onClick = onOpenProfile)) {
                RelationshipAvatar(slot.partnerLabel, slot.partnerPhotoUrl)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width remains after the avatar, the spacers
            // and the fixed 116dp action column, so long text narrows here instead of squeezing
            // the buttons.
            Column(
                modifier = Modifier.weight(1f).clickable(onClick = onOpenProfile),
            ) {
                // Only the displayed name falls back to "Partner"; the avatar above still receives
                // the raw, possibly blank label.
                Text(slot.partnerLabel.ifBlank { "Partner" }, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(personMeta(slot.partnerAge, slot.partnerOccupation, slot.partnerLocation), color = Color(0xFF667085), fontSize = 11.sp)
                Spacer(Modifier.height(3.dp))
                // Underscores become spaces and the case is kept, e.g. "PENDING_AGREEMENT"
                // displays as "PENDING AGREEMENT".
                Text(process.status.replace("_", " "), color = Color(0xFF98A2B3), fontSize = 10.sp)
            }
            Spacer(Modifier.width(8.dp))
            // In minor mode no buttons are drawn, so onViewContract, onAccept and onRevise cannot
            // be triggered from this card.
            if (minorMode) {
                Text("Youth", color = Color(0xFF1266E9), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            } else {
                Column(
                    modifier = Modifier.width(116.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Without an agreement type only the revise action is offered.
                    if (process.agreement?.type.isNullOrBlank()) {
                        // This button is labelled View but invokes onRevise.
                        OutlinedButton(
                            onClick = onRevise,
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                        ) { Text("View", fontSize = 9.sp, maxLines = 1) }
                    } else {
                        // Contract is offered whenever a type exists, whatever the status.
                        OutlinedButton(
                            onClick = onViewContract,
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                        ) { Text("Contract", fontSize = 9.sp, maxLines = 1) }
                        // This is an exact string match, so any other status, e.g. "ACCEPTED",
                        // leaves only the Contract button.
                        if (process.status == "PENDING_AGREEMENT") {
                            Button(
                                onClick = onAccept,
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                            ) { Text("Accept", fontSize = 9.sp, maxLines = 1) }
                            OutlinedButton(
                                onClick = onRevise,
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                            ) { Text("Revise", fontSize = 9.sp, maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}
