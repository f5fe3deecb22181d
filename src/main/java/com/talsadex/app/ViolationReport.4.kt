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
private fun submitReport(
    scope: CoroutineScope,
    violation: MutableState<ReportViolation?>,
    countryCode: MutableState<String>,
    error: MutableState<String?>,
    incidentLocation: MutableState<String>,
    incidentDate: MutableState<String>,
    evidenceText: MutableState<String>,
    faceId: MutableState<String?>,
    busy: MutableState<Boolean>,
    incidentTime: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    attachments: MutableState<List<ReportAttachment>>,
    onAction: (String) -> Unit,
    receipt: MutableState<String>,
    policeOffense: MutableState<PoliceOffense?>,
    policeLocation: MutableState<String>,
    person: MutableState<ReportPerson?>,
    affectedMode: MutableState<String>,
    affectedMember: MutableState<ReportPerson?>,
    affectedName: MutableState<String>,
    policeNote: MutableState<String>,
    relationship: MutableState<String>,
    onlinePlatform: MutableState<String>,
    onlineStatement: MutableState<String>,
    onlineUrl: MutableState<String>,
    offenseStage: MutableState<Int?>,
    offenseStageBasis: MutableState<String>,
    levelConfirmed: MutableState<Boolean>,
    falseStatement: MutableState<String>,
    circulatedWhere: MutableState<String>,
    falsityBasis: MutableState<String>,
    affectedPerson: MutableState<String>,
    harmBasis: MutableState<String>,
    feePreview: MutableState<ReportFeePreview?>,
    feeIntent: MutableState<ReportFeeIntent?>,
    paymentConfirmed: MutableState<Boolean>,
    onlineHandle: MutableState<String>,
    onlineObservedAt: MutableState<String>,
    affectedReceipt: MutableState<String>,
) {
    // Ids starting with "COST-" go to submitCost before any other check runs, so none of the rules
    // below apply to them.
    readViolation(violation)?.let { cost ->
        if (cost.id?.startsWith("COST-") == true) {
            submitCost(scope, violation, countryCode, error, incidentLocation, incidentDate, evidenceText, faceId, busy, incidentTime, bitmap, attachments, onAction, receipt)
            return
        }
    }
    // A selected police offense takes precedence over the general path and returns here, even when
    // a violation is also selected.
    if (readPoliceOffense(policeOffense) != null) {
        submitPolice(scope, policeOffense, countryCode, error, incidentLocation, policeLocation, evidenceText, bitmap, attachments, person, affectedMode, affectedMember, affectedName, faceId, busy, policeNote, relationship, onAction, receipt)
        return
    }
    val subject = readPerson(person)
    // Names count only after trimming, so whitespace alone never meets the three-character
    // minimum.
    if (readMode(affectedMode) == "EXISTING" && readAffectedMember(affectedMember) == null) {
        setError(error, "Find and select the affected member"); return
    }
    if (readMode(affectedMode) == "NEW" && readAffectedName(affectedName).trim().length < 3) {
        setError(error, "Enter the affected person's name"); return
    }
    // Checked after the affected-person rules, so those errors show first; a null subject passes.
    if (subject?.streamerProtected == true) {
        setError(error, "Direct reporting of streamers is disabled. Report stream sniping against the offender instead.")
        return
    }
    val selected = readViolation(violation) ?: run {
        setError(error, "Select the offense first")
        return
    }
    val image = readBitmap(bitmap)
    if (readCountryCode(countryCode).isBlank()) { setError(error, "Choose the incident country"); return }
    // A location is required only for non-online reports whose id starts with "P-RPT" or equals
    // "P-0261".
    if (selected.reportContext != "ONLINE_PHONE" && (selected.id.startsWith("P-RPT") || selected.id == "P-0261") && readIncidentLocation(incidentLocation).trim().length < 6) {
        setError(error, "Enter where the incident happened")
        return
    }
    if (selected.reportContext == "ONLINE_PHONE") {
        if (readOnlinePlatform(onlinePlatform).trim().length < 2) { setError(error, "Enter the app, platform, or phone call source"); return }
        if (image == null && readAttachments(attachments).isEmpty() && readEvidenceText(evidenceText).isBlank() && readOnlineStatement(onlineStatement).isBlank() && readOnlineUrl(onlineUrl).isBlank()) {
            setError(error, "Add the exact message, post URL, or evidence context")
            return
        }
        // For these domains, images and attachments are refused even when other evidence exists,
        // so the text fields must carry the report.
        if ((selected.domain.contains("Children & Vulnerable People") || selected.domain.contains("Photos Videos & Intimate Media")) && (image != null || readAttachments(attachments).isNotEmpty())) {
            setError(error, "Do not attach intimate or child exploitation images. Remove the screenshot and provide a description or lawful report reference.")
            return
        }
    }
    val paidEchoRelay = selected.id.startsWith("P-MUS")
    val stageApplies = selected.id.startsWith("FAM-") || selected.offenseStageApplicable
    // Offenses without a stage send 0. The run block's return leaves submitReport, not just the
    // expression.
    val resolvedOffenseStage =
        if (!stageApplies) 0
        else readOffenseStage(offenseStage) ?: run { setError(error, "Select the alleged offense stage first"); return }
    if (stageApplies && readOffenseStageBasis(offenseStageBasis).trim().length < 12) {
        setError(error, "Describe the basis for the alleged stage")
        return
    }
    if (stageApplies && resolvedOffenseStage == 1 && !readLevelConfirmed(levelConfirmed)) {
        setError(error, "Level 1 requires a report of repeated and deliberate intent, not an impulse")
        return
    }
    // For ONLINE_PHONE reports, the statement or URL also counts as evidence, but only when both
    // are blank does the check fail. All other contexts need an image, an attachment or evidence
    // text.
    if (image == null && readAttachments(attachments).isEmpty() && readEvidenceText(evidenceText).isBlank() && (selected.reportContext != "ONLINE_PHONE" || readOnlineStatement(onlineStatement).isBlank() && readOnlineUrl(onlineUrl).isBlank())) {
        setError(error, "Add evidence context, exact online content, or a lawful screenshot")
        return
    }
    // These three offense families reuse the same five text fields under different labels, and
    // every field must be non-blank.
    if (selected.id.startsWith("P-PC000") && listOf(
            readFalseStatement(falseStatement), readCirculatedWhere(circulatedWhere),
            readFalsityBasis(falsityBasis), readAffectedPerson(affectedPerson),
            readHarmBasis(harmBasis),
        ).any { it.isBlank() }) {
        setError(error, "Provide statement, circulation, private subject, acquaintance and exception context")
        return
    }
    if (selected.id.startsWith("MICD-") && listOf(
            readFalseStatement(falseStatement), readCirculatedWhere(circulatedWhere),
            readFalsityBasis(falsityBasis), readAffectedPerson(affectedPerson),
            readHarmBasis(harmBasis),
        ).any { it.isBlank() }) {
        setError(error, "Complete actual state, presented state, material decision, knowledge and correction, reliance and exception context")
        return
    }
    if (selected.id == "P-MG0001" && listOf(
            readFalseStatement(falseStatement), readCirculatedWhere(circulatedWhere),
            readFalsityBasis(falsityBasis), readAffectedPerson(affectedPerson),
            readHarmBasis(harmBasis),
        ).any { it.isBlank() }) {
        setError(error, "Complete the false statement, recipients, falsity, affected person, and harm")
        return
    }
    val faceIdToken = readFaceId(faceId) ?: run {
        setError(error, "Verify yourself with TALSADEX Face ID before submitting")
        return
    }
    val preview = readFeePreview(feePreview)
    // && binds tighter than ||, so no fee intent is needed when the id starts with "P-MUS", or
    // when a fee is active but payment is not required; an empty id is sent then. Otherwise both a
    // fee intent and confirmed payment are needed, and either one missing gives the same error.
    val feeIntentId = if (paidEchoRelay || preview?.feeActive == true && !preview.paymentRequired) "" else (readFeeIntent(feeIntent)?.id ?: run {
        setError(error, "Pay the filing fee before submitting")
        return
    }).also {
        if (!readPaymentConfirmed(paymentConfirmed)) {
            setError(error, "Pay the filing fee before submitting")
            return
        }
    }
    // Busy is set and any old error is cleared before launching. Because runCatching catches
    // failures, busy is reset after both success and failure.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        runCatching<JSONObject> {
            ViolationReportApi.submit(
                subject, readMode(affectedMode), readAffectedMember(affectedMember),
                readAffectedName(affectedName),
                readRelationship(relationship), readAttachments(attachments), selected, image, readEvidenceText(evidenceText),
                faceIdToken, feeIntentId,
                readFalseStatement(falseStatement), readCirculatedWhere(circulatedWhere),
                readFalsityBasis(falsityBasis), readAffectedPerson(affectedPerson), readHarmBasis(harmBasis),
                resolvedOffenseStage, readOffenseStageBasis(offenseStageBasis), readCountryCode(countryCode),
                readIncidentLocation(incidentLocation),
                readOnlinePlatform(onlinePlatform), readOnlineHandle(onlineHandle), readOnlineUrl(onlineUrl),
                readOnlineStatement(onlineStatement), readOnlineObservedAt(onlineObservedAt),
            )
        }.onSuccess {
            // optString yields "" for missing keys, so a partial response still produces a receipt
            // instead of throwing.
            setReceipt(receipt, "${it.optString("caseId")} · ${it.optString("disputeId")}")
            // The record id becomes an empty string when the response has no "affected" object.
            setAffectedReceipt(affectedReceipt, it.optJSONObject("affected")?.optString("recordId").orEmpty())
            // This reads the affected receipt set on the line above, so the two calls must stay in
            // this order.
            onAction("Report submitted · ${it.optString("caseId")}" + if (readMode(affectedMode) == "NEW") " · Unclaimed person record ${readAffectedReceipt(affectedReceipt)}" else "")
        }.onFailure { setError(error, it.message ?: "Could not submit report") }
        setBusy(busy, false)
    }
}
