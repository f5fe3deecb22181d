/*
 * Shows a dialog that summarises a citizen-official relationship agreement: its title, status,
 * optional deadline and term, and what each person contributes. All the data comes from the passed
 * process. exactCommitmentText turns each person's commitment into a single line. Both the Close
 * button and dismissing the dialog call onDismiss, while onRevise is reachable only through the
 * conditional Revise button.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RelationshipContractDialog(
    process: CitizenOfficialProcess,
    onDismiss: () -> Unit,
    onRevise: () -> Unit
) {
    // The agreement may be null. The title then falls back to the default, which is also used when
    // the title is blank, and the status shown falls back to the process's own status.
    val agreement = process.agreement
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        dismissButton = {
            // Revising is only offered while the agreement is still pending
            if (process.status == "PENDING_AGREEMENT") {
                TextButton(onClick = onRevise) { Text("Revise") }
            }
        },
        title = {
            Text(agreement?.title?.ifBlank { "Relationship Agreement" } ?: "Relationship Agreement")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Status \u00b7 ${agreement?.status ?: process.status}",
                    color = Color(0xFF667085),
                    fontSize = 12.sp
                )
                if (process.agreementDeadline.isNotBlank()) {
                    Text("Due \u00b7 ${process.agreementDeadline}", fontSize = 12.sp)
                }
                // The term row appears when either end is set, so a missing end shows as empty
                // text beside the arrow.
                if (process.termStart.isNotBlank() || process.termEnd.isNotBlank()) {
                    Text("Term \u00b7 ${process.termStart} \u2192 ${process.termEnd}", fontSize = 12.sp)
                }
                Text("Contributions", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    exactCommitmentText(process.personAExact, "Person A"),
                    color = Color(0xFF475467),
                    fontSize = 11.sp
                )
                Text(
                    exactCommitmentText(process.personBExact, "Person B"),
                    color = Color(0xFF475467),
                    fontSize = 11.sp
                )
            }
        }
    )
}

// Joins a person's monthly money and time, residence, household and care commitments into one line
private fun exactCommitmentText(c: CitizenExactCommitment, label: String): String {
    val parts = mutableListOf<String>()
    // Money is listed only when it is above zero. For example, 1234.5 becomes "1,234.50" when the
    // default locale groups digits with commas.
    if (c.moneyMonthly > 0.0) {
        parts += "${c.currency} ${"%,.2f".format(c.moneyMonthly)} / month"
    }
    // The lists are appended in this fixed order, and empty lists add nothing.
    parts += c.timeWindows
    parts += c.residenceWindows
    parts += c.householdTasks
    parts += c.careWindows
    // With no parts at all, Person A reads "Person A · No contributions recorded".
    return label + " \u00b7 " + (if (parts.isEmpty()) listOf("No contributions recorded") else parts)
        .joinToString(" \u00b7 ")
}
