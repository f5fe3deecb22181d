/*
 * Renders one card for entering online or phone evidence. It keeps no state of its own. It reads
 * and writes the six MutableState holders passed in by its creator, so whoever creates the item
 * shares the entered text and can read it back. The violation holder is only read, to decide
 * whether an urgent warning appears above the fields. Every field writes each edit straight back
 * to its own holder.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** List item with the input fields for online or phone evidence of a reported violation. */
internal class OnlineEvidenceItem(
    private val violation: MutableState<ReportViolation?>,
    private val onlinePlatform: MutableState<String>,
    private val onlineHandle: MutableState<String>,
    private val onlineUrl: MutableState<String>,
    private val onlineStatement: MutableState<String>,
    private val onlineObservedAt: MutableState<String>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function. Because each
     * state's value is read during composition, Compose recomposes this card whenever any holder
     * changes, whether the change comes from these fields or from elsewhere.
     */
    @Composable
    operator fun invoke() {
        Surface(shape = RoundedCornerShape(18.dp), tonalElevation = 1.dp) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Online or phone evidence", fontWeight = FontWeight.SemiBold)
                // The safe call yields null when no violation is set, and null never equals
                // "URGENT", so the warning stays hidden. The match is exact and case-sensitive, so
                // "urgent" would not show it.
                if (violation.value?.intakeKind == "URGENT") {
                    Text(
                        "URGENT: If there is immediate danger, contact local emergency services. Submitting this form is not an emergency dispatch.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }
                // Each field is controlled: it displays the holder's value and onValueChange
                // stores every edit, so the shown text changes only after the state updates.
                OutlinedTextField(
                    value = onlinePlatform.value,
                    onValueChange = { onlinePlatform.value = it },
                    label = { Text("Platform / channel, for example website, email, chat, hotline") },
                    placeholder = { Text("Example: public website form or documented phone call") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = onlineHandle.value,
                    onValueChange = { onlineHandle.value = it },
                    label = { Text("Organization, account, phone number, or handle") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = onlineUrl.value,
                    onValueChange = { onlineUrl.value = it },
                    label = { Text("URL or contact path") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Unlike the other fields, this one sets minLines = 2 and leaves out singleLine,
                // so a quoted statement can wrap and hold line breaks.
                OutlinedTextField(
                    value = onlineStatement.value,
                    onValueChange = { onlineStatement.value = it },
                    label = { Text("Exact statement or request alleged to violate the rule") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
                // The observed time is free text; nothing here parses or checks its format.
                OutlinedTextField(
                    value = onlineObservedAt.value,
                    onValueChange = { onlineObservedAt.value = it },
                    label = { Text("Date/time observed") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // This notice shows for every intake kind, not just urgent ones.
                Text(
                    "Provide context and lawfully obtained evidence. Criticism alone is not automatically a crime; sanctions require a valid applicable rule and authorized final decision.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}
