/*
 * Validates a cost-allegation form read through getter lambdas, then submits it in a coroutine
 * through ViolationReportApi and reports back through setter callbacks. Validation runs first,
 * then the busy flag is set, then the result produces either a receipt or an error, and finally
 * busy is cleared.
 */
package com.talsadex.app

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Checks the cost-allegation form fields, then submits them and stores the receipt or the error.
internal fun submitCost(
    scope: CoroutineScope,
    selectedViolation: () -> ReportViolation?,
    countryCode: () -> String,
    setError: (String?) -> Unit,
    incidentLocation: () -> String,
    costName: () -> String,
    evidence: () -> String,
    token: () -> String?,
    setBusy: (Boolean) -> Unit,
    costType: () -> String,
    capturedPhoto: () -> Bitmap?,
    attachments: () -> List<ReportAttachment>,
    onAction: (String) -> Unit,
    setReceipt: (String) -> Unit
) {
    // With no selected violation the function returns silently and sets no error.
    val violation = selectedViolation() ?: return
    if (countryCode().isBlank()) {
        setError("Choose the incident country")
        return
    }
    // Trimmed text is measured, so "  ab  " counts as 2 characters and fails this 4-character
    // minimum.
    if (incidentLocation().trim().length < 4) {
        setError("Enter where the incident happened")
        return
    }
    if (costName().trim().length < 2) {
        setError("Identify the person or institution involved")
        return
    }
    if (evidence().trim().length < 20) {
        setError("Describe what was offered or accepted and what was understood")
        return
    }
    val faceToken = token() ?: run {
        setError("Verify yourself with TALSADEX Face ID")
        return
    }
    setBusy(true)
    setError(null)
    // The getters are called again inside the coroutine, so edits made after validation are what
    // gets sent.
    scope.launch {
        runCatching {
            ViolationReportApi.submitCostAllegation(
                violation.id,
                costName(),
                costType(),
                countryCode(),
                incidentLocation(),
                evidence(),
                faceToken,
                capturedPhoto(),
                attachments()
            )
        }.onSuccess {
            // If state_case_id is blank, case_id is used instead.
            val caseId = it.optString("state_case_id").ifBlank { it.optString("case_id") }
            setReceipt(caseId)
            onAction("Report submitted · $caseId")
        }.onFailure {
            setError(it.message ?: "Could not submit activity report")
        }
        // This runs after either branch, so busy clears on success and on failure.
        setBusy(false)
    }
}
