/*
 * Renders one relationship's contribution card in Compose and turns taps into coroutine calls,
 * either directly against CitizenStateApi or through helper functions. All editable text, chip
 * choices, open/closed flags and the busy flag live in MutableState objects passed in by the
 * caller, so the class holds no state of its own and every recomposition reads them afresh.
 * Without an agreement the card offers agreement actions. With one it shows intimacy exceptions,
 * the contribution list and its add/edit editor, and while the status is PENDING_AGREEMENT it also
 * shows the accept button. The two request functions shown here set busy for the length of their
 * call, and most action buttons are disabled while busy is true.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Body of the contribution group card: header, intimacy exceptions, contribution list and editor.
 */
internal class ContributionGroupCardLambda(
    private val hasAgreement: Boolean,
    private val group: CitizenRelationshipContributionGroup,
    private val intimacyEditorOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val label: androidx.compose.runtime.MutableState<String>,
    private val detail: androidx.compose.runtime.MutableState<String>,
    private val hoursPerWeek: androidx.compose.runtime.MutableState<String>,
    private val editorOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val editingId: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val username: String,
    private val onSaved: () -> Unit,
    private val onError: (String?) -> Unit,
    private val agreementTitle: String,
    private val intimacyLabel: androidx.compose.runtime.MutableState<String>,
    private val intimacyDetail: androidx.compose.runtime.MutableState<String>,
    private val intimacyType: androidx.compose.runtime.MutableState<String>,
    private val intimacyScope: androidx.compose.runtime.MutableState<String>,
    private val entries: androidx.compose.runtime.MutableState<List<CitizenContributionItem>>,
    private val type: androidx.compose.runtime.MutableState<String>,
    private val amount: androidx.compose.runtime.MutableState<String>,
    private val currency: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * Declared as operator invoke so an instance is called like a composable function. Writing any
     * of the passed-in states, such as from a chip or text field, triggers a recomposition that
     * rebuilds the card from those values.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The left column takes the remaining width through weight(1f), which keeps the
            // agreement title on the right at its natural width.
            Row {
                Column(modifier = Modifier.weight(1f)) {
                    // A null or blank partnerLabel falls back to "Relationship".
                    Text(
                        group.partnerLabel?.takeIf { it.isNotBlank() } ?: "Relationship",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                    )
                    // Underscores in the status become spaces, so "PENDING_AGREEMENT" shows as
                    // "PENDING AGREEMENT".
                    Text(
                        "Slot ${group.slotNo} · ${group.status.replace("_", " ")}",
                        color = Color(0xFF667085),
                        fontSize = 11.sp,
                    )
                }
                // The agreement title is shown only when hasAgreement is true. Otherwise "No
                // agreement" appears even if agreementTitle is non-empty.
                Text(
                    agreementTitle.takeIf { hasAgreement } ?: "No agreement",
                    color = Color(0xFF667085),
                    fontSize = 11.sp,
                )
            }
            // Agreement creation is offered only in these three statuses when there is no
            // agreement. In any other status without an agreement, the card shows just the header.
            if (!hasAgreement && group.status in setOf("ASSIGNED", "START_CONFIRMING", "PENDING_AGREEMENT")) {
                Text(
                    "Create the legal agreement first. Contributions are attached to that agreement.",
                    color = Color(0xFF667085), fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The busy check inside onClick repeats the enabled gate. The helper object is
                    // built with the card's states and then invoked with the launched coroutine's
                    // own scope as its argument.
                    OutlinedButton(
                        onClick = { if (!busy.value) scope.launch { OfficialRelationshipKtContributionGroupCardPrenupAgreement(busy, username, group, onSaved, onError)(this) } },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) { Text("Create agreement") }
                    // Same arguments and busy guard as the button above, but it builds the
                    // cohabitation helper instead of the prenup one.
                    OutlinedButton(
                        onClick = { if (!busy.value) scope.launch { OfficialRelationshipKtContributionGroupCardCohabitationAgreement(busy, username, group, onSaved, onError)(this) } },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) { Text("Sign") }
                }
            }
            if (hasAgreement) {
                // hasAgreement is a separate flag from group.agreement. If the agreement or its
                // policy is null, a default CitizenIntimacyPolicy keeps the preapproved and
                // pending reads below working.
                val intimacyPolicy = group.agreement?.intimacyPolicy ?: CitizenIntimacyPolicy()
                HorizontalDivider()
                Text("Intimacy exceptions", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text(
                    "Automatic · Fit · Famous · Wealth-qualified",
                    color = Color(0xFF475467),
                    fontSize = 11.sp,
                )
                Text(
                    "Never eligible · Coworker · professional dependence",
                    color = Color(0xFFB42318),
                    fontSize = 11.sp,
                )
                Text(
                    "Agreement permission never replaces the third person's consent.",
                    color = Color(0xFF667085),
                    fontSize = 10.sp,
                )
                // Each preapproved exception gets its own row with a Remove action.
                intimacyPolicy.preapproved.forEach { e ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(e.label, fontWeight = FontWeight.Medium, fontSize = 12.sp)
                            // The enum-style type is shown capitalised, so "CATEGORY" becomes
                            // "Category".
                            val typeText = e.type.lowercase().replaceFirstChar { it.uppercase() }
                            // "BOTH" maps to "Both", the viewer's own side maps to "Me", and every
                            // other value, including unknown ones, maps to "Partner".
                            val scopeText = if (e.appliesTo == "BOTH") "Both"
                                            else if (e.appliesTo == group.viewerSide) "Me" else "Partner"
                            // Blank parts are dropped before joining, so an empty detail gives
                            // "Person · Me" with no trailing separator.
                            Text(
                                listOf(typeText, scopeText, e.detail).filter { it.isNotBlank() }.joinToString(" · "),
                                color = Color(0xFF667085),
                                fontSize = 10.sp,
                            )
                        }
                        TextButton(
                            onClick = {
                                if (!busy.value) scope.launch {
                                    // Runs in the card's scope. removeIntimacyException holds
                                    // busy, which disables every Remove button until the request
                                    // finishes.
                                    removeIntimacyException(busy, username, group, e, onSaved, onError)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text("Remove", fontSize = 11.sp) }
                    }
                }
                // A pending exception is drawn in a tinted surface and replaces both the request
                // button and the editor, because both of those need pending to be null.
                intimacyPolicy.pending?.let { pending ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = Color(0xFFF8FAFC),
                    ) {
                        PendingIntimacyContent(pending, intimacyPolicy, busy, scope, username, group, onSaved, onError)
                    }
                }
                // The request button and the editor are mutually exclusive through
                // intimacyEditorOpen. If a pending exception appears while the editor is open, the
                // editor hides but the flag stays true.
                if (intimacyPolicy.pending == null && !intimacyEditorOpen.value) {
                    OutlinedButton(
                        onClick = { intimacyEditorOpen.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text("Request intimacy exception", fontSize = 12.sp) }
                }
                if (intimacyPolicy.pending == null && intimacyEditorOpen.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A chip is selected only when intimacyType holds exactly its value.
                            // Any other value leaves both chips unselected.
                            FilterChip(selected = intimacyType.value == "PERSON", onClick = { intimacyType.value = "PERSON" }, label = { Text("Person", fontSize = 11.sp) })
                            FilterChip(selected = intimacyType.value == "CATEGORY", onClick = { intimacyType.value = "CATEGORY" }, label = { Text("Category", fontSize = 11.sp) })
                        }
                        // The field's label follows the chosen type: "Person name" for PERSON,
                        // "Category" otherwise.
                        TalsadexTextField(
                            value = intimacyLabel.value,
                            onValueChange = { intimacyLabel.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (intimacyType.value == "PERSON") "Person name" else "Category") },
                        )
                        // Detail is optional for a PERSON but required for a CATEGORY, through the
                        // enabled rule on the send button.
                        TalsadexTextField(
                            value = intimacyDetail.value,
                            onValueChange = { intimacyDetail.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Limit detail, optional") },
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // "Me" stores viewerSide itself. "Partner" stores "B" when the viewer
                            // is "A" and "A" for any other side. The third chip stores "BOTH".
                            FilterChip(selected = intimacyScope.value == group.viewerSide, onClick = { intimacyScope.value = group.viewerSide }, label = { Text("Me", fontSize = 11.sp) })
                            FilterChip(selected = intimacyScope.value == (if (group.viewerSide == "A") "B" else "A"), onClick = { intimacyScope.value = if (group.viewerSide == "A") "B" else "A" }, label = { Text("Partner", fontSize = 11.sp) })
                            FilterChip(selected = intimacyScope.value == "BOTH", onClick = { intimacyScope.value = "BOTH" }, label = { Text("Both folding", fontSize = 11.sp) })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Cancel clears only label and detail. The type and scope choices
                            // carry over to the next time the editor opens. This button is not
                            // gated on busy.
                            OutlinedButton(
                                onClick = { intimacyEditorOpen.value = false; intimacyLabel.value = ""; intimacyDetail.value = "" },
                                modifier = Modifier.weight(1f),
                            ) { Text("Cancel") }
                            // onClick checks only a non-blank label and busy. The
                            // CATEGORY-needs-detail rule is enforced solely by enabled. The editor
                            // flag is passed along to saveRelationshipIntimacy together with the
                            // field states.
                            Button(
                                onClick = {
                                    if (intimacyLabel.value.isNotBlank() && !busy.value) scope.launch {
                                        saveRelationshipIntimacy(busy, username, group, intimacyType, intimacyLabel, intimacyDetail, intimacyScope, onSaved, intimacyEditorOpen, onError)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy.value && intimacyLabel.value.isNotBlank() &&
                                    (intimacyType.value == "PERSON" || intimacyDetail.value.isNotBlank()),
                            ) { Text("Send for approval") }
                        }
                    }
                }
                HorizontalDivider()
            }
            // The empty-list hint appears only under an agreement, because contributions belong to
            // it.
            if (hasAgreement && entries.value.isEmpty()) {
                Text("No contributions added yet.", color = Color(0xFF98A2B3), fontSize = 12.sp)
            }
            // Each row gets an edit callback and a delete callback. Both capture this row's item.
            if (hasAgreement) entries.value.forEach { item ->
                ContributionRow(
                    item,
                    {
                        // Edit hands the item and every editor state to editEntry.
                        editEntry(editingId, editorOpen, type, label, detail, amount, hoursPerWeek, currency, item)
                    },
                    {
                        // Delete does not send a single-item removal. It passes persist the whole
                        // remaining list, filtered by id, so every entry sharing this id is
                        // dropped.
                        persist(scope, busy, username, group, onSaved, entries, editingId, editorOpen, type, label,
                            detail, amount, hoursPerWeek, currency, onError, entries.value.filterNot { it.id == item.id })
                    },
                    enabled = !busy.value,
                )
            }
            // Only one of the two shows: the editor when editorOpen is true, otherwise the "Add
            // contribution" button in the else branch.
            if (hasAgreement && editorOpen.value) {
                HorizontalDivider()
                // A null editingId means the save will create a new entry.
                Text(if (editingId.value == null) "Add contribution" else "Edit contribution", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The five contribution types are split over two rows. The chosen one decides
                    // which fields are shown and how Save validates.
                    FilterChip(selected = type.value == "PAYMENT", onClick = { type.value = "PAYMENT" }, label = { Text("Pay", fontSize = 11.sp) })
                    FilterChip(selected = type.value == "DUTY", onClick = { type.value = "DUTY" }, label = { Text("Duty", fontSize = 11.sp) })
                    FilterChip(selected = type.value == "TIME", onClick = { type.value = "TIME" }, label = { Text("Time", fontSize = 11.sp) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    FilterChip(selected = type.value == "RESIDENCE", onClick = { type.value = "RESIDENCE" }, label = { Text("Residence", fontSize = 11.sp) })
                    FilterChip(selected = type.value == "CARE", onClick = { type.value = "CARE" }, label = { Text("Care", fontSize = 11.sp) })
                }
                TalsadexTextField(
                    value = label.value,
                    onValueChange = { label.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") },
                )
                // PAYMENT asks for amount and currency only. Every other type asks for a detail
                // text, and DUTY additionally asks for hours.
                if (type.value == "PAYMENT") {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TalsadexTextField(
                            value = amount.value,
                            onValueChange = { amount.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Amount in minor units") },
                        )
                        // Input is uppercased and cut to three characters, so typing "php1" stores
                        // "PHP".
                        TalsadexTextField(
                            value = currency.value,
                            onValueChange = { currency.value = it.uppercase().take(3) },
                            modifier = Modifier.width(92.dp),
                            label = { Text("CCY") },
                        )
                    }
                } else {
                    TalsadexTextField(
                        value = detail.value,
                        onValueChange = { detail.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Who / where / what counts") },
                        minLines = 2,
                    )
                    if (type.value == "DUTY") {
                        TalsadexTextField(
                            value = hoursPerWeek.value,
                            onValueChange = { hoursPerWeek.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Hours per week") },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Resetting the editor is delegated to clearEditor with the same states that
                    // editEntry fills. Like the intimacy Cancel, it is not gated on busy.
                    OutlinedButton(
                        onClick = { clearEditor(editingId, editorOpen, type, label, detail, amount, hoursPerWeek, currency) },
                        modifier = Modifier.weight(1f),
                    ) { Text("Cancel") }
                    // Save builds the item from the states. The id is the one being edited, or
                    // "CONTRIB-" plus the current millisecond time for a new entry. PAYMENT always
                    // gets the detail "Monthly" and the parsed amount, where an unparseable value
                    // like "12a" becomes 0.0 and so fails validation. Other types get the trimmed
                    // detail and amount 0.0. A blank currency defaults to "PHP" for every type.
                    // Hours are parsed only for DUTY, so "40" passes but "200" fails the 168
                    // limit.
                    Button(
                        onClick = {
                            val id = editingId.value ?: "CONTRIB-${System.currentTimeMillis()}"
                            // A blank title falls back to the capitalized type name
                            val title = label.value.ifBlank { type.value.lowercase().replaceFirstChar { it.uppercase() } }
                            val item = CitizenContributionItem(
                                id,
                                type.value,
                                title,
                                if (type.value == "PAYMENT") "Monthly" else detail.value.trim(),
                                if (type.value == "PAYMENT") amount.value.toDoubleOrNull() ?: 0.0 else 0.0,
                                currency.value.ifBlank { "PHP" },
                                if (type.value == "DUTY") hoursPerWeek.value.toDoubleOrNull() ?: 0.0 else 0.0,
                            )
                            val valid = when (type.value) {
                                "PAYMENT" -> item.amount > 0.0
                                "DUTY" -> item.detail.isNotBlank() && item.hoursPerWeek > 0.0 && item.hoursPerWeek <= 168.0
                                else -> item.detail.isNotBlank()
                            }
                            if (valid) {
                                // The update replaces or appends by id. Any entry with the same id
                                // is removed and the new item is added last, so editing a in [a,
                                // b, c] yields [b, c, a'], while a new id simply appends.
                                persist(scope, busy, username, group, onSaved, entries, editingId, editorOpen, type, label,
                                    detail, amount, hoursPerWeek, currency, onError,
                                    entries.value.filterNot { it.id == id } + item)
                            } else {
                                // An invalid entry is only reported through onError. The editor
                                // stays open with all inputs kept, and persist is not called.
                                onError(
                                    when (type.value) {
                                        "PAYMENT" -> "Enter a payment amount greater than zero."
                                        "DUTY" -> "Enter a household duty and required hours per week (greater than 0, maximum 168)."
                                        else -> "Enter an exact contribution."
                                    }
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) { Text("Save") }
                }
            } else if (hasAgreement) {
                // Clearing editingId makes the next Save generate a fresh id instead of
                // overwriting the entry edited last.
                OutlinedButton(
                    onClick = { editorOpen.value = true; editingId.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text("Add contribution") }
            }
            // Acceptance is offered only in PENDING_AGREEMENT, below the contribution list.
            if (hasAgreement && group.status == "PENDING_AGREEMENT") {
                Text(
                    "Finish your contribution list before accepting the Relationship Agreement.",
                    color = Color(0xFF667085),
                    fontSize = 11.sp,
                )
                // Accepting needs at least one contribution, so an empty list keeps this button
                // disabled.
                val enabled = !busy.value && entries.value.isNotEmpty()
                Button(
                    onClick = { if (!busy.value) scope.launch { OfficialRelationshipKtContributionGroupCardAcceptAgreement(busy, username, group, onSaved, onError)(this) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) { Text("Accept agreement") }
            }
        }
    }
}

// Withdraws one pre-approved intimacy exception; busy is held for the request.
private suspend fun removeIntimacyException(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    username: String,
    group: CitizenRelationshipContributionGroup,
    exception: CitizenIntimacyException,
    onSaved: () -> Unit,
    onError: (String?) -> Unit,
) {
    // busy is set before the request, which disables the card's busy-gated buttons while it runs.
    busy.value = true
    // runCatching turns a thrown exception into onError with its message, which may be null, as
    // the String? parameter allows. On success onSaved runs instead.
    runCatching { CitizenStateApi.revokeRelationshipIntimacyException(username, group.processId, exception.id) }
        .onSuccess { onSaved() }
        .onFailure { onError(it.message) }
    // Reached on both paths because the failure is caught. onSaved or onError has already run by
    // the time busy is cleared.
    busy.value = false
}

// The exception waiting for the partner's approval, with the approval action.
@Composable
private fun PendingIntimacyContent(
    pending: CitizenIntimacyException,
    policy: CitizenIntimacyPolicy,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    username: String,
    group: CitizenRelationshipContributionGroup,
    onSaved: () -> Unit,
    onError: (String?) -> Unit,
) {
    // The pending content uses tighter padding and spacing than the card's outer column.
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Pending: ${pending.label}", fontWeight = FontWeight.Medium, fontSize = 12.sp)
        // The detail line is skipped when blank.
        if (pending.detail.isNotBlank()) Text(pending.detail, color = Color(0xFF667085), fontSize = 11.sp)
        // The approval count comes from the policy, not from the pending exception itself.
        Text("Waiting for ${policy.pendingApprovalCount} approval(s)", color = Color(0xFF667085), fontSize = 10.sp)
        OutlinedButton(
            onClick = {
                if (!busy.value) scope.launch {
                    busy.value = true
                    // Approval is called with the process id alone. The pending exception's id is
                    // not passed.
                    runCatching { CitizenStateApi.approveRelationshipIntimacyException(username, group.processId) }
                        .onSuccess { onSaved() }
                        .onFailure { onError(it.message) }
                    // Cleared after onSaved or onError, on both success and failure.
                    busy.value = false
                }
            },
            enabled = !busy.value,
        ) { Text("Approve", fontSize = 12.sp) }
    }
}
