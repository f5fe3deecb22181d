/*
 * Renders a card for one relationship contribution group and provides a coroutine helper that
 * refetches the user's groups into caller-owned state. The card keeps its editor state keyed on
 * group.processId, so a different group starts fresh. Draft items come from the group's items or,
 * when those are empty, from legacyContributionItems. Edit permission comes from the agreement's
 * type and the group status, and the action row's value action resets and then opens the editor.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ContributionGroupCard(
    group: CitizenRelationshipContributionGroup,
    username: String,
    onChanged: () -> Unit,
    onError: (String?) -> Unit,
) {
    // Scope tied to this card's composition; it is cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on processId and items, so a reload that delivers a new items list reseeds the draft
    // and drops local draft changes.
    var draftItems by remember(group.processId, group.items) {
        mutableStateOf(if (group.items.isNotEmpty()) group.items else legacyContributionItems(group))
    }
    // These fields are keyed only on processId, so they survive an items refresh for the same
    // process.
    var editingItemId by remember(group.processId) { mutableStateOf<String?>(null) }
    var editorOpen by remember(group.processId) { mutableStateOf(false) }
    var paymentType by remember(group.processId) { mutableStateOf("PAYMENT") }
    var paymentAmount by remember(group.processId) { mutableStateOf("") }
    var paymentValue by remember(group.processId) { mutableStateOf("") }
    var paymentNote by remember(group.processId) { mutableStateOf("") }
    var paymentReference by remember(group.processId) { mutableStateOf("") }
    var paymentCurrency by remember(group.processId) { mutableStateOf("PHP") }
    var saving by remember(group.processId) { mutableStateOf(false) }
    var showDetails by remember(group.processId) { mutableStateOf(false) }
    var contributorType by remember(group.processId) { mutableStateOf("PERSON") }
    var contributorName by remember(group.processId) { mutableStateOf("") }
    var contributorNote by remember(group.processId) { mutableStateOf("") }
    // A blank viewerSide from the group falls back to "A".
    var viewerSide by remember(group.processId) { mutableStateOf(group.viewerSide.ifBlank { "A" }) }

    // Resets the payment editor to its initial values.
    fun clearEditor() {
        // Resets only the payment fields; saving, details, contributor fields and draftItems are
        // left unchanged.
        editingItemId = null
        editorOpen = false
        paymentType = "PAYMENT"
        paymentAmount = ""
        paymentValue = ""
        paymentNote = ""
        paymentReference = ""
        paymentCurrency = "PHP"
    }

    val activeAgreement = group.agreement
    // True when there is no agreement or its type is null or blank.
    val agreementTypeMissing = activeAgreement?.type.isNullOrBlank()
    // Agreements without a type on an active relationship are treated as legacy agreements.
    val legacyAgreement = group.agreement != null &&
            group.status in setOf("ACTIVE", "REVIEW_DUE", "MARRIED") &&
            agreementTypeMissing
    // For example, with no agreement canEdit is false; with a typed agreement it is true for any
    // status; with a blank type it is true only for ACTIVE, REVIEW_DUE or MARRIED.
    val canEdit = !agreementTypeMissing || legacyAgreement
    // A null or blank title falls back to the legacy label for legacy agreements and otherwise to
    // an empty string, which hides the title below.
    val activeTitle = group.agreement?.title
        ?.takeUnless { it.isBlank() }
        ?: if (legacyAgreement) "Legacy Relationship Agreement" else ""

    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.width(1.dp))
                Text(group.memberText(), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF167CA6))
            }
            if (activeTitle.isNotBlank()) {
                Text(activeTitle, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0E3A4A))
            }
            LabeledValue("Value Registry Summary", group.valueRegistrySummary)
            if (!draftItems.isNullOrEmpty()) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = Color(0xFFF8FBFC), border = BorderStroke(1.dp, Color(0xFFDFE7EC))) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Payment Record", color = Color(0xFF0F2F3E), fontWeight = FontWeight.ExtraBold)
                        // Shows at most the first three items; each line uses amount, else value,
                        // else note, else an empty string.
                        draftItems!!.take(3).forEach { item ->
                            Text("${item.kind}: ${item.amount ?: item.value ?: item.note ?: ""}", color = Color(0xFF3F5560))
                        }
                    }
                }
            }
            // fulfilled is true once any draft item has a non-blank itemId. The value action
            // clears the editor first, then opens it, reseeding an empty draft from the legacy
            // items.
            RelationshipActionRow(
                active = canEdit,
                fulfilled = draftItems.any { it.itemId.isNotBlank() },
                role = group.viewerLabel,
                onAction = onChanged,
                onValue = {
                    clearEditor()
                    editorOpen = true
                    draftItems = if (draftItems.isEmpty()) legacyContributionItems(group) else draftItems
                },
            )
        }
    }
}
