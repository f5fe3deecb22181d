package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Maps service ids to intake types. Any id missing here renders no screen at all.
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
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var attachment by remember { mutableStateOf("") }
    var referenceNo by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var evidence by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var confirmed by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }

    // Disclosure types get the extra description field, and submit validates that field instead of
    // detail.
    val isDisclosureType = secType in setOf("ISSUER_DISCLOSURE","INVESTMENT_LICENSE")
    // The else branch only ever sees MARKET_INTEGRITY, because secType always comes from SEC_MAP.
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
        item { IntakeDivider() }
        // Once a submission status exists, only the summary is shown instead of the form.
        if (status.isNotBlank()) {
            item { SubjectSummary(status, "SUBMITTED", "") }
        } else {
            item { DetailFields(detail, isDisclosureType) { detail = it } }
            if (isDisclosureType) item { DescriptionField(description) { description = it } }
            item { AttachmentField(attachment) { attachment = it } }
            if (secType == "MARKET_INTEGRITY" || secType == "INVESTOR_COMPLAINT") item { ReferenceField(referenceNo) { referenceNo = it } }
            item { ContactField(contact) { contact = it } }
            item { EvidenceField(evidence) { evidence = it } }
            item { ConsentRow(consent) { consent = it } }
            // Holds the last validation message. It is cleared once a submission passes the
            // checks.
            if (subject.value.isNotBlank()) item { Text(subject.value) }
            item {
                SubmitButton {
                    // Blocks repeat taps while a launched submission is pending. The flag is
                    // cleared only after onAction returns and status is set.
                    if (confirmed) return@SubmitButton
                    if (!consent) { subject.value = "Please confirm submission."; return@SubmitButton }
                    // Disclosure and licence types validate the description; the other two types
                    // validate detail. After trimming, at least 3 characters are needed, so "  ab
                    // " is rejected.
                    val tail = if (isDisclosureType) description else detail
                    if (tail.trim().length < 3) { subject.value = "Please enter valid information."; return@SubmitButton }
                    subject.value = ""
                    confirmed = true
                    scope.launch {
                        onAction(secType)
                        status = "SUBMITTED"
                        confirmed = false
                    }
                }
            }
        }
    }
}
