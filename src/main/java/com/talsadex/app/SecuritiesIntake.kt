/*
 * Shows a securities intake form whose service id picks a type, and the type sets the title, the
 * fields shown, and whether the detail text also serves as the description. Each field's text
 * lives in a remembered MutableState that its text field edits. These states, along with busy,
 * consent, subject and status, go to SecuritiesIntakeSubmitItem, whose Content is drawn as the
 * last list item. Once status is non-blank, the list shows a single submitted line in place of the
 * form.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


/**
 * Maps each of the four service ids to the type string the screen branches on; an id not listed
 * here makes the screen return before any state is remembered.
 */
private val SEC_MAP = mapOf(
    "SVC-SEC-01" to "ISSUER_DISCLOSURE",
    "SVC-SEC-02" to "INVESTMENT_LICENSE",
    "SVC-SEC-03" to "INVESTOR_COMPLAINT",
    "SVC-SEC-04" to "MARKET_INTEGRITY"
)

@Composable
fun CitizenSecuritiesIntakeScreen(serviceId: String, onAction: (String) -> Unit) {
    // Unknown service ids render nothing.
    val secType = SEC_MAP[serviceId] ?: return
    // Kept across recompositions and handed only to the submit item.
    val scope = rememberCoroutineScope()
    // Wraps mutableStateOf so each remember block stays short; remember keeps each holder across
    // recompositions, so typed text and flags survive redraws.
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)
    val detail = remember { state("") }
    val description = remember { state("") }
    val attachment = remember { state("") }
    val referenceNo = remember { state("") }
    val contact = remember { state("") }
    val evidence = remember { state("") }
    val consent = remember { state(false) }
    val busy = remember { state(false) }
    // The case id of the filed review; once set, only the summary is shown.
    val status = remember { state("") }
    val subject = remember { state("") }

    // Disclosure types get the extra description field; the other types describe the matter in
    // detail, which is then sent as the description too.
    val isDisclosureType = secType in setOf("ISSUER_DISCLOSURE","INVESTMENT_LICENSE")
    // The else branch only ever sees MARKET_INTEGRITY, because unknown ids have already returned.
    val title = when (secType) {
        "ISSUER_DISCLOSURE" -> "Securities disclosure review"
        "INVESTMENT_LICENSE" -> "Investment service licence review"
        "INVESTOR_COMPLAINT" -> "Investor complaint"
        else -> "Market integrity report"
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF8FAFC)),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { Text(title, fontSize = 25.sp, fontWeight = FontWeight.Bold) }
        item { HorizontalDivider() }
        // Once a submission status exists, only the summary is shown instead of the form.
        if (status.value.isNotBlank()) {
            item { Text("SUBMITTED · Case ${status.value}", fontWeight = FontWeight.SemiBold) }
        } else {
            // For example, INVESTOR_COMPLAINT shows the "What happened" label with four minimum
            // lines, while ISSUER_DISCLOSURE shows a one-line "Issuer or provider" field.
            item { IntakeField(if (isDisclosureType) "Issuer or provider" else "What happened, and who was involved", detail, minLines = if (isDisclosureType) 1 else 4) }
            if (isDisclosureType) item { IntakeField("Description (at least 30 characters)", description, minLines = 4) }
            item { IntakeField("Instrument, product or service", attachment) }
            // Only these two types show this field, so referenceNo stays empty for the disclosure
            // types but is still passed on.
            if (secType == "MARKET_INTEGRITY" || secType == "INVESTOR_COMPLAINT") item { IntakeField("Transaction or order reference", referenceNo) }
            // The contact state holds the business or registry ID entered here.
            item { IntakeField("Business or registry ID (optional)", contact) }
            item { IntakeField("Evidence reference", evidence) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(consent.value, { consent.value = it })
                    Text("I confirm this submission is accurate", fontSize = 13.sp)
                }
            }
            // Holds the last submission error.
            if (subject.value.isNotBlank()) item { Text(subject.value, color = Color(0xFFB42318), fontSize = 12.sp) }
            item {
                // For non-disclosure types, detail is passed in both the detail and description
                // positions, so one text fills both; run then draws the returned object's Content
                // with this item's scope as its receiver.
                SecuritiesIntakeSubmitItem(false, scope, secType, onAction, busy, consent, detail, if (isDisclosureType) description else detail, contact, subject, attachment, referenceNo, evidence, status)
                    .run { this@item.Content() }
            }
        }
    }
}

/**
 * Fills the width and binds the field both ways to the given state; minLines defaults to one line.
 */
@Composable
private fun IntakeField(label: String, value: MutableState<String>, minLines: Int = 1) =
    OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, minLines = minLines)
