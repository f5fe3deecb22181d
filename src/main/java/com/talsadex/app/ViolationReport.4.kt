/*
 * Routes a violation report to one of three submission paths and drives all form state through the
 * MutableState holders it receives. Cost violations, whose ids start with "COST-", go to
 * submitCost as getter and setter lambdas, and a selected police offense goes to submitPolice with
 * the state objects themselves. Every other report passes a fixed sequence of guards, and the
 * first failing guard writes errorState and returns. Only after all guards pass does it set the
 * busy flag, launch ViolationReportApi.submit, and write the receipt, affected record id and
 * action message from the JSON reply.
 */
package com.talsadex.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Checks the report form step by step, shows the first problem it finds as an error,
 * and otherwise sends the report in a coroutine and records the result.
 */
internal fun submitViolationReport(
    scope: CoroutineScope,
    violationState: MutableState<ReportViolation?>,
    countryCode: MutableState<String>,
    errorState: MutableState<String?>,
    incidentLocation: MutableState<String>,
    costInvolvedName: MutableState<String>,
    evidenceText: MutableState<String>,
    tokenState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    costInvolvedType: MutableState<String>,
    photoState: MutableState<Bitmap?>,
    attachmentsState: MutableState<List<ReportAttachment>>,
    onAction: (String) -> Unit,
    receiptState: MutableState<String?>,
    selectedPoliceState: MutableState<PoliceOffense?>,
    incidentDate: MutableState<String>,
    personState: MutableState<ReportPerson?>,
    affectedMode: MutableState<String>,
    affectedMemberState: MutableState<ReportPerson?>,
    affectedDisplayName: MutableState<String>,
    violationQueryState: MutableState<String>,
    relationshipState: MutableState<String>,
    onlinePlatform: MutableState<String>,
    onlineStatement: MutableState<String>,
    onlineUrl: MutableState<String>,
    allegationLevel: MutableState<Int>,
    offenseStageBasis: MutableState<String>,
    repeatedOrDeliberate: MutableState<Boolean>,
    falseStatement: MutableState<String>,
    circulatedWhere: MutableState<String>,
    falsityBasis: MutableState<String>,
    affectedPerson: MutableState<String>,
    harmBasis: MutableState<String>,
    feePreviewState: MutableState<ReportFeePreview?>,
    feeIntentState: MutableState<ReportFeeIntent?>,
    feePaidState: MutableState<Boolean>,
    onlineHandle: MutableState<String>,
    contactObservedAt: MutableState<String>,
    affectedMemberReceipt: MutableState<String>,
) {
    // The cost check runs before the police check, so a selected COST- violation wins even when a
    // police offense is also selected.
    violationState.value?.let { cost ->
        if (cost.id?.startsWith("COST-") == true) {
            submitCost(scope, { violationState.value }, { countryCode.value }, { errorState.value = it }, { incidentLocation.value }, { costInvolvedName.value }, { evidenceText.value }, { tokenState.value }, { busyState.value = it }, { costInvolvedType.value }, { photoState.value }, { attachmentsState.value }, onAction, { receiptState.value = it })
            return
        }
    }
    if (selectedPoliceState.value != null) {
        submitPolice(scope, selectedPoliceState, countryCode, errorState, incidentLocation, incidentDate, evidenceText, photoState, attachmentsState, personState, affectedMode, affectedMemberState, affectedDisplayName, tokenState, busyState, violationQueryState, relationshipState, onAction, receiptState)
        return
    }
    val subject = personState.value
    // These affected-person checks run before an offense is required. With no offense and EXISTING
    // mode but no member chosen, the member message appears first. Modes other than EXISTING and
    // NEW skip both checks.
    if (affectedMode.value == "EXISTING" && affectedMemberState.value == null) {
        errorState.value = "Find and select the affected member"; return
    }
    if (affectedMode.value == "NEW" && affectedDisplayName.value.trim().length < 3) {
        errorState.value = "Enter the affected person's name"; return
    }
    // A null subject passes this guard; only an explicit streamerProtected flag blocks.
    if (subject?.streamerProtected == true) {
        errorState.value = "Direct reporting of streamers is disabled. Report stream sniping against the offender instead."
        return
    }
    val selected = violationState.value ?: run {
        errorState.value = "Select the offense first"
        return
    }
    val image = photoState.value
    if (countryCode.value.isBlank()) { errorState.value = "Choose the incident country"; return }
    // Location applies only to non-online offenses whose id starts with "P-RPT" or equals
    // "P-0261". A trimmed "Park" (4 characters) fails the 6-character minimum.
    if (selected.reportContext != "ONLINE_PHONE" && (selected.id.startsWith("P-RPT") || selected.id == "P-0261") && incidentLocation.value.trim().length < 6) {
        errorState.value = "Enter where the incident happened"
        return
    }
    if (selected.reportContext == "ONLINE_PHONE") {
        if (onlinePlatform.value.trim().length < 2) { errorState.value = "Enter the app, platform, or phone call source"; return }
        // Any one of the five sources (photo, attachments, evidence text, statement, URL)
        // satisfies this online check.
        if (image == null && attachmentsState.value.isEmpty() && evidenceText.value.isBlank() && onlineStatement.value.isBlank() && onlineUrl.value.isBlank()) {
            errorState.value = "Add the exact message, post URL, or evidence context"
            return
        }
        // For these two domains any image or attachment is rejected, even though the check above
        // accepts them for other online reports.
        if ((selected.domain.contains("Children & Vulnerable People") || selected.domain.contains("Photos Videos & Intimate Media")) && (image != null || attachmentsState.value.isNotEmpty())) {
            errorState.value = "Do not attach intimate or child exploitation images. Remove the screenshot and provide a description or lawful report reference."
            return
        }
    }
    // A P-MUS offense bypasses the filing-fee requirement further down.
    val paidEchoRelay = selected.id.startsWith("P-MUS")
    val stageApplies = selected.id.startsWith("FAM-") || selected.offenseStageApplicable
    // The return inside run exits the whole function, so an applicable stage with allegationLevel
    // 0 never reaches the API. A non-applicable stage is sent as 0.
    val resolvedOffenseStage =
        if (!stageApplies) 0
        else allegationLevel.value.takeIf { it > 0 } ?: run { errorState.value = "Select the alleged offense stage first"; return }
    // The basis must be at least 12 characters after trimming.
    if (stageApplies && offenseStageBasis.value.trim().length < 12) {
        errorState.value = "Describe the basis for the alleged stage"
        return
    }
    // Stage 1 is accepted only with the repeatedOrDeliberate flag set; higher stages skip this
    // rule.
    if (stageApplies && resolvedOffenseStage == 1 && !repeatedOrDeliberate.value) {
        errorState.value = "Level 1 requires a report of repeated and deliberate intent, not an impulse"
        return
    }
    // Because && binds tighter than ||, an ONLINE_PHONE report fails here only when statement and
    // URL are both blank as well as the other evidence.
    if (image == null && attachmentsState.value.isEmpty() && evidenceText.value.isBlank() && (selected.reportContext != "ONLINE_PHONE" || onlineStatement.value.isBlank() && onlineUrl.value.isBlank())) {
        errorState.value = "Add evidence context, exact online content, or a lawful screenshot"
        return
    }
    // This and the next two guards test the same five fields and differ only in the id they match
    // and the message they show.
    if (selected.id.startsWith("P-PC000") && listOf(
            falseStatement.value, circulatedWhere.value,
            falsityBasis.value, affectedPerson.value,
            harmBasis.value,
        ).any { it.isBlank() }) {
        errorState.value = "Provide statement, circulation, private subject, acquaintance and exception context"
        return
    }
    if (selected.id.startsWith("MICD-") && listOf(
            falseStatement.value, circulatedWhere.value,
            falsityBasis.value, affectedPerson.value,
            harmBasis.value,
        ).any { it.isBlank() }) {
        errorState.value = "Complete actual state, presented state, material decision, knowledge and correction, reliance and exception context"
        return
    }
    if (selected.id == "P-MG0001" && listOf(
            falseStatement.value, circulatedWhere.value,
            falsityBasis.value, affectedPerson.value,
            harmBasis.value,
        ).any { it.isBlank() }) {
        errorState.value = "Complete the false statement, recipients, falsity, affected person, and harm"
        return
    }
    // The Face ID token is sent with the report and must exist before any fee checks run.
    val faceIdToken = tokenState.value ?: run {
        errorState.value = "Verify yourself with TALSADEX Face ID before submitting"
        return
    }
    val preview = feePreviewState.value
    // The intent id is empty when the offense is P-MUS, or when a preview reports the fee active
    // but payment not required. A null preview therefore demands a fee intent. An existing intent
    // still fails unless feePaidState is true, and both failures show the same message.
    val feeIntentId = if (paidEchoRelay || preview?.feeActive == true && !preview.paymentRequired) "" else (feeIntentState.value?.id ?: run {
        errorState.value = "Pay the filing fee before submitting"
        return
    }).also {
        if (!feePaidState.value) {
            errorState.value = "Pay the filing fee before submitting"
            return
        }
    }
    // Busy is set and the error cleared only after every guard passes, so early returns leave the
    // busy flag untouched.
    busyState.value = true
    errorState.value = null
    scope.launch {
        // Exceptions thrown by submit become onFailure, which shows the exception message or a
        // fallback text.
        runCatching<JSONObject> {
            ViolationReportApi.submit(
                subject, affectedMode.value, affectedMemberState.value,
                affectedDisplayName.value,
                relationshipState.value, attachmentsState.value, selected, image, evidenceText.value,
                faceIdToken, feeIntentId,
                falseStatement.value, circulatedWhere.value,
                falsityBasis.value, affectedPerson.value, harmBasis.value,
                resolvedOffenseStage, offenseStageBasis.value, countryCode.value,
                incidentLocation.value,
                onlinePlatform.value, onlineHandle.value, onlineUrl.value,
                onlineStatement.value, contactObservedAt.value,
            )
        }.onSuccess {
            // optString yields an empty string for a missing key, so the receipt can read " · "
            // when both ids are absent.
            receiptState.value = "${it.optString("caseId")} · ${it.optString("disputeId")}"
            // A reply without an "affected" object stores an empty record id.
            affectedMemberReceipt.value = it.optJSONObject("affected")?.optString("recordId").orEmpty()
            // affectedMode is read when the reply arrives, not when the report was sent, so a mode
            // change in between alters this message.
            onAction("Report submitted · ${it.optString("caseId")}" + if (affectedMode.value == "NEW") " · Unclaimed person record ${affectedMemberReceipt.value}" else "")
        }.onFailure { errorState.value = it.message ?: "Could not submit report" }
        // The busy flag is cleared after both success and failure.
        busyState.value = false
    }
}
