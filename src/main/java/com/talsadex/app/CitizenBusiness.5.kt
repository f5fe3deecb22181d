/*
 * Shows a dialog for adding or editing a business expense. It copies an optional JSON record into
 * remembered Compose text state and, on Save, builds a new JSON object that it hands to onSave.
 * Save checks the label and the parsed amount, puts defaults in for a blank category or currency,
 * and keeps the expense id when one exists. Cancel and dismissing from outside both call
 * onDismiss.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

@Composable
internal fun BusinessExpenseDialog(existing: JSONObject?, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    // When existing is non-null, optString gives an empty string for a missing key, so the OTHER
    // default here only applies to a new expense; a blank category is replaced again when saving.
    var category by remember { mutableStateOf(existing?.optString("category") ?: "OTHER") }
    var label by remember { mutableStateOf(existing?.optString("label").orEmpty()) }
    var amount by remember { mutableStateOf(existing?.optString("amount").orEmpty()) }
    var currency by remember { mutableStateOf(existing?.optString("currency") ?: "PHP") }
    // A new expense starts with today's ISO date, such as 2024-03-05. The text is stored exactly
    // as typed and never parsed.
    var expenseDate by remember { mutableStateOf(existing?.optString("expense_date") ?: LocalDate.now().toString()) }
    var receipt by remember { mutableStateOf(existing?.optString("receipt_reference").orEmpty()) }
    var note by remember { mutableStateOf(existing?.optString("note").orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val amountValue = amount.toDoubleOrNull() ?: 0.0
                    if (label.isNotBlank() && amountValue > 0) {
                        // The amount is stored as a number, not as the typed text, so "12.50" is
                        // saved as 12.5.
                        val value = JSONObject()
                            .put("category", category.ifBlank { "OTHER" })
                            .put("label", label)
                            .put("amount", amountValue)
                            .put("currency", currency.ifBlank { "PHP" })
                            .put("expense_date", expenseDate)
                            .put("receipt_reference", receipt)
                            .put("note", note)
                        // Keep the id when editing so the existing entry is updated
                        existing?.optString("expense_id")?.takeIf { it.isNotBlank() }?.let { value.put("expense_id", it) }
                        onSave(value)
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (existing == null) "Add expense" else "Edit expense") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(category, { category = it }, label = { Text("Category") }, singleLine = true)
                OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(amount, { amount = it }, modifier = Modifier.weight(1f), label = { Text("Amount") }, singleLine = true)
                    // Input is upper-cased and cut to three characters, so typing "usdx" leaves
                    // "USD".
                    OutlinedTextField(currency, { currency = it.uppercase().take(3) }, modifier = Modifier.width(100.dp), label = { Text("Currency") }, singleLine = true)
                }
                OutlinedTextField(expenseDate, { expenseDate = it }, label = { Text("Expense date") }, singleLine = true)
                OutlinedTextField(receipt, { receipt = it }, label = { Text("Receipt refs") }, singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text("Note") })
            }
        },
    )
}
