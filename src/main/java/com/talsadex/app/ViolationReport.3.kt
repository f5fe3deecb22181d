/*
 * Two helpers drive a violation report screen through the screen's own MutableState holders: one
 * loads a single report option by id, the other checks a police incident form and submits it. Each
 * sets busy and clears error, then calls ViolationReportApi in a coroutine on the given scope and
 * clears busy once that call succeeds or fails. A failed check writes a message to error and
 * returns before busy is set.
 */
package com.talsadex.app

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Narrows the screen to one known report option and resets the level, stage basis and repeat flag
 * so no earlier assessment carries over.
 */
internal fun openExactReport(scope: CoroutineScope, countryCode: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>, selectedPolice: MutableState<PoliceOffense?>, violation: MutableState<ReportViolation?>, violations: MutableState<List<ReportViolation>>, violationQuery: MutableState<String>, allegedLevel: MutableState<Int>, offenseStageBasis: MutableState<String>, repeatedDeliberate: MutableState<Boolean>, reportListState: LazyListState, id: String) {
    if (countryCode.value.isBlank()) {
        error.value = "Choose the incident country first"
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        // countryCode.value is read when the coroutine runs, after the blank check above.
        runCatching { ViolationReportApi.lookupReport(id, countryCode.value) }
            .onSuccess { report ->
                selectedPolice.value = null
                violation.value = report
                // The list holds only the loaded report, and the query shows its title.
                violations.value = listOf(report)
                violationQuery.value = report.title
                allegedLevel.value = 0
                offenseStageBasis.value = ""
                repeatedDeliberate.value = false
                // Runs in its own coroutine, so busy is cleared without waiting for the scroll
                // animation.
                scope.launch { reportListState.animateScrollToItem(0) }
            }
            .onFailure { error.value = it.message ?: "Could not load this report option" }
        // runCatching turns any thrown error into onFailure, so this line runs after either
        // outcome.
        busy.value = false
    }
}

internal fun submitPolice(scope: CoroutineScope, selectedPolice: MutableState<PoliceOffense?>, countryCode: MutableState<String>, error: MutableState<String?>, incidentLocation: MutableState<String>, incidentDate: MutableState<String>, evidenceText: MutableState<String>, photo: MutableState<Bitmap?>, attachments: MutableState<List<ReportAttachment>>, person: MutableState<ReportPerson?>, affectedMode: MutableState<String>, affectedMember: MutableState<ReportPerson?>, affectedName: MutableState<String>, faceToken: MutableState<String?>, busy: MutableState<Boolean>, violationQuery: MutableState<String>, relationship: MutableState<String>, onAction: (String) -> Unit, receipt: MutableState<String?>) {
    // With no offense selected the call ends quietly, without setting error.
    val offense = selectedPolice.value ?: return
    if (countryCode.value.isBlank()) {
        error.value = "Choose the incident country"
        return
    }
    // Length is counted after trimming, so "Rome" passes and "  NY  " fails.
    if (incidentLocation.value.trim().length < 4) {
        error.value = "Enter where the incident happened"
        return
    }
    // A date the parser rejects becomes null. Today is allowed; only dates after today are
    // rejected.
    val date = runCatching { LocalDate.parse(incidentDate.value.trim()) }.getOrNull()
    if (date == null || date.isAfter(LocalDate.now())) {
        error.value = "Enter a valid incident date"
        return
    }
    if (evidenceText.value.trim().length < 10) {
        error.value = "Describe what happened"
        return
    }
    // The title must match exactly. With that offense a photo or any attachment blocks submission.
    if (offense.title == "Child sexual exploitation" && (photo.value != null || attachments.value.isNotEmpty())) {
        error.value = "Do not upload child exploitation images. Describe the evidence and provide a lawful reference."
        return
    }
    // Only checked when a person is set.
    person.value?.takeIf { it.streamerProtected }?.let {
        error.value = "This account cannot be directly reported"
        return
    }
    // Each mode has its own check; any other mode skips both.
    if (affectedMode.value == "EXISTING" && affectedMember.value == null) {
        error.value = "Select the affected person"
        return
    }
    if (affectedMode.value == "NEW" && affectedName.value.trim().length < 3) {
        error.value = "Enter the affected person's name"
        return
    }
    // The face token must already be held; nothing here requests one.
    val sessionToken = faceToken.value ?: run {
        error.value = "Verify with NORVALE Face ID"
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            ViolationReportApi.submitPolice(
                offense,
                violationQuery.value,
                person.value,
                affectedMode.value,
                affectedMember.value,
                affectedName.value,
                relationship.value,
                attachments.value,
                photo.value,
                evidenceText.value,
                sessionToken,
                countryCode.value,
                incidentLocation.value,
                incidentDate.value,
            )
        }.onSuccess {
            // The receipt joins the case id and report id with a middle dot.
            receipt.value = "${it.optString("caseId")} · ${it.optString("reportId")}"
            onAction("Police incident submitted · ${it.optString("caseId")}")
        }.onFailure { error.value = it.message ?: "Could not submit police incident" }
        busy.value = false
    }
}
