/*
 * Helpers for editing a citizen's list of relationship contributions. editEntry copies one saved
 * item into the editor's text holders. persist sends a whole replacement list to the API and
 * updates local entries only after the save succeeds. ContributionRow draws one item with Edit and
 * Remove buttons. All three work on the same MutableState holders owned by the caller, so an edit,
 * a save and the list display stay in step.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun editEntry(
    editingId: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    type: MutableState<String>,
    label: MutableState<String>,
    detail: MutableState<String>,
    amount: MutableState<String>,
    hoursPerWeek: MutableState<String>,
    currency: MutableState<String>,
    item: CitizenContributionItem,
) {
    editingId.value = item.id
    editorOpen.value = true
    type.value = item.type
    label.value = item.label
    detail.value = item.detail
    // A zero or negative amount becomes an empty string, so the editor shows a blank field instead
    // of a zero; hoursPerWeek below follows the same rule.
    amount.value = if (item.amount > 0) item.amount.toString() else ""
    hoursPerWeek.value = if (item.hoursPerWeek > 0) item.hoursPerWeek.toString() else ""
    currency.value = item.currency
}

// Closes the editor and resets it to a new monthly payment.
internal fun clearEditor(
    editingId: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    type: MutableState<String>,
    label: MutableState<String>,
    detail: MutableState<String>,
    amount: MutableState<String>,
    hoursPerWeek: MutableState<String>,
    currency: MutableState<String>,
) {
    editingId.value = null
    editorOpen.value = false
    type.value = "PAYMENT"
    label.value = ""
    detail.value = ""
    amount.value = ""
    hoursPerWeek.value = ""
    currency.value = "PHP"
}

// Saves the new list; on success the local entries are replaced and the editor is reset.
internal fun persist(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    username: String,
    group: CitizenRelationshipContributionGroup,
    onSaved: () -> Unit,
    entries: MutableState<List<CitizenContributionItem>>,
    editingId: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    type: MutableState<String>,
    label: MutableState<String>,
    detail: MutableState<String>,
    amount: MutableState<String>,
    hoursPerWeek: MutableState<String>,
    currency: MutableState<String>,
    onError: (String?) -> Unit,
    next: List<CitizenContributionItem>,
) {
    // A save request is ignored while an earlier one is still running.
    if (busy.value) return
    scope.launch {
        busy.value = true
        // Any exception from the save is passed to onError with its message, which may be null;
        // entries and editor state then stay as they were.
        runCatching { CitizenStateApi.saveRelationshipContributions(username, group, next) }
            .onSuccess {
                entries.value = next
                clearEditor(editingId, editorOpen, type, label, detail, amount, hoursPerWeek, currency)
                onSaved()
            }.onFailure { onError(it.message) }
        // busy is cleared after both success and failure, so the next save is accepted either way.
        busy.value = false
    }
}

@Composable
internal fun ContributionRow(
    item: CitizenContributionItem,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    enabled: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color(0xFFF8FAFC),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.label, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // A PAYMENT with currency EUR and amount 1234.5 shows "EUR 1,234.50 / month", with
                // grouping in the default locale. A DUTY with detail "Cleaning" and 4 hours shows
                // "Cleaning · 4 hours/week". Other types show only the detail.
                val detailLine =
                    when (item.type) {
                        "PAYMENT" ->
                            "${item.currency} ${String.format("%,.2f", item.amount)} / month"
                        "DUTY" -> "${item.detail} · ${item.hoursPerWeek} hours/week"
                        else -> item.detail
                    }
                // The type is title-cased for display, so "PAYMENT" appears as "Payment" before
                // the detail line.
                Text(
                    "${item.type.lowercase().replaceFirstChar { it.uppercase() }} · $detailLine",
                    color = Color(0xFF667085),
                    fontSize = 11.sp,
                )
            }
            // One enabled flag controls both Edit and Remove, so they are always on or off
            // together.
            TextButton(onClick = onEdit, enabled = enabled) {
                Text("Edit", fontSize = 12.sp)
            }
            TextButton(onClick = onRemove, enabled = enabled) {
                Text("Remove", fontSize = 12.sp)
            }
        }
    }
}
