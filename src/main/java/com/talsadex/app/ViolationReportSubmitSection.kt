/*
 * Renders the last part of a report form as one composable section that reads and shares the
 * screen's MutableState holders and owns none of them. invoke draws a header and a notice, works
 * out whether submission is allowed, and shows a submit button, a receipt line and an error line.
 * Every value is read during composition, so any change to these states recomposes the section and
 * re-evaluates the button gate. A click hands the state holders themselves to
 * submitViolationReport. The bottom lines show whatever receiptState, affectedReceiptState and
 * errorState hold.
 */
package com.talsadex.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Final step of the violation report screen: submit button, status and error lines
internal class ViolationReportSubmitSection(
    private val scope: CoroutineScope,
    private val onAction: (String) -> Unit,
    private val selectedPoliceState: MutableState<PoliceOffense?>,
    private val violationState: MutableState<ReportViolation?>,
    private val busyState: MutableState<Boolean>,
    private val personState: MutableState<ReportPerson?>,
    private val photoState: MutableState<Bitmap?>,
    private val attachmentsState: MutableState<List<ReportAttachment>>,
    private val evidenceTextState: MutableState<String>,
    private val onlineStatementState: MutableState<String>,
    private val onlineUrlState: MutableState<String>,
    private val reporterFaceTokenState: MutableState<String?>,
    private val feePaidState: MutableState<Boolean>,
    private val feePreviewState: MutableState<ReportFeePreview?>,
    private val falseStatementState: MutableState<String>,
    private val circulatedWhereState: MutableState<String>,
    private val falsityBasisState: MutableState<String>,
    private val affectedPersonState: MutableState<String>,
    private val harmBasisState: MutableState<String>,
    private val countryCodeState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val incidentLocationState: MutableState<String>,
    private val costInvolvedNameState: MutableState<String>,
    private val costInvolvedTypeState: MutableState<String>,
    private val receiptState: MutableState<String?>,
    private val incidentDateState: MutableState<String>,
    private val affectedModeState: MutableState<String>,
    private val affectedMemberState: MutableState<ReportPerson?>,
    private val affectedNameState: MutableState<String>,
    private val violationQueryState: MutableState<String>,
    private val relationshipState: MutableState<String>,
    private val onlinePlatformState: MutableState<String>,
    private val allegedLevelState: MutableState<Int>,
    private val offenseStageBasisState: MutableState<String>,
    private val repeatedDeliberateState: MutableState<Boolean>,
    private val feeIntentState: MutableState<ReportFeeIntent?>,
    private val onlineHandleState: MutableState<String>,
    private val onlineObservedAtState: MutableState<String>,
    private val affectedReceiptState: MutableState<String>,
) {
    // As an invoke operator, an instance is called like a composable function, e.g. section().
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The header switches to the police wording whenever any police offense is
                // selected, whether or not a violation is also set.
                val selectedPolice = selectedPoliceState.value; Icon(Icons.Default.Report, null); Text(if (selectedPolice != null) "Submit police incident" else "6 · Submit activity report", Modifier, fontWeight = FontWeight.SemiBold)
            }
            val violation = violationState.value
            // A null violation or id fails the == true test, so it gets the general notice, as
            // does any id without the P-MUS prefix.
            Text(if (violation?.id?.startsWith("P-MUS") == true) "Music compliance reports are no-fee allegations sent for technical review. Supply lawfully obtained evidence. No automatic guilt, payment or Reputation effect." else "A report begins investigation, not punishment. Civic Points are deducted only after a final guilty judgment under an authorized Justice rule. Reputation is never deducted for these reports.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Submission needs evidence, a reporter face token, a settled fee where one applies and, for statement offenses, every statement field
            val canSubmit = run {
                // While busy the button stays disabled, so a second submission cannot start while
                // one is running.
                if (busyState.value) return@run false
                // Only an explicit true blocks here; a null person or a null flag lets the checks
                // continue.
                if (personState.value?.streamerProtected == true) return@run false
                // && binds tighter than ||, so online text counts as evidence only in ONLINE_PHONE
                // context. For example, an ONLINE_PHONE report with just a URL passes, but the
                // same URL alone in any other context is rejected.
                if (photoState.value == null && attachmentsState.value.isEmpty() && evidenceTextState.value.isBlank() && (violationState.value?.reportContext != "ONLINE_PHONE" || onlineStatementState.value.isBlank() && onlineUrlState.value.isBlank())) return@run false
                // Either a violation or a police offense must be chosen, and only a null face
                // token is rejected here.
                if ((violationState.value == null && selectedPoliceState.value == null) || reporterFaceTokenState.value == null) return@run false
                // The fee gate is skipped for police incidents, COST- and P-MUS ids, and reports
                // already marked paid. Otherwise it passes only when the preview has feeActive
                // exactly true and paymentRequired exactly false. A null preview, or feeActive
                // false, blocks until feePaidState is set.
                if (selectedPoliceState.value == null && violationState.value?.id?.startsWith("COST-") != true && !feePaidState.value && violationState.value?.id?.startsWith("P-MUS") != true && (feePreviewState.value?.feeActive != true || feePreviewState.value?.paymentRequired != false)) return@run false
                val currentViolation = violationState.value
                // P-MG0001 matches exactly, while P-PC000 and MICD- match as prefixes. For these
                // ids the result is whether all five statement fields are non-blank, so one blank
                // field disables the button.
                if (currentViolation?.id == "P-MG0001" || currentViolation?.id?.startsWith("P-PC000") == true || currentViolation?.id?.startsWith("MICD-") == true) return@run listOf(
                    falseStatementState.value,
                    circulatedWhereState.value,
                    falsityBasisState.value,
                    affectedPersonState.value,
                    harmBasisState.value,
                ).none { it.isBlank() }
                // Reached only when every earlier check passed and the violation is not a
                // statement offense.
                true
            }
            // The holders are passed rather than their values, so the submit call can read the
            // latest input and write busy, error, receipt and other state. A busy label takes
            // precedence over the police label.
            Button({ submitViolationReport(scope = scope, violationState = violationState, countryCode = countryCodeState, errorState = errorState, incidentLocation = incidentLocationState, costInvolvedName = costInvolvedNameState, evidenceText = evidenceTextState, tokenState = reporterFaceTokenState, busyState = busyState, costInvolvedType = costInvolvedTypeState, photoState = photoState, attachmentsState = attachmentsState, onAction = onAction, receiptState = receiptState, selectedPoliceState = selectedPoliceState, incidentDate = incidentDateState, personState = personState, affectedMode = affectedModeState, affectedMemberState = affectedMemberState, affectedDisplayName = affectedNameState, violationQueryState = violationQueryState, relationshipState = relationshipState, onlinePlatform = onlinePlatformState, onlineStatement = onlineStatementState, onlineUrl = onlineUrlState, allegationLevel = allegedLevelState, offenseStageBasis = offenseStageBasisState, repeatedOrDeliberate = repeatedDeliberateState, falseStatement = falseStatementState, circulatedWhere = circulatedWhereState, falsityBasis = falsityBasisState, affectedPerson = affectedPersonState, harmBasis = harmBasisState, feePreviewState = feePreviewState, feeIntentState = feeIntentState, feePaidState = feePaidState, onlineHandle = onlineHandleState, contactObservedAt = onlineObservedAtState, affectedMemberReceipt = affectedReceiptState) }, Modifier.fillMaxWidth(), enabled = canSubmit) { Text(if (busyState.value) "Submitting…" else if (selectedPoliceState.value != null) "Submit police incident" else "Submit report") }
            // Copying the value into a local lets the null check smart-cast, which a MutableState
            // property read does not allow.
            val receipt = receiptState.value; if (receipt != null) {
                Text("Submitted · $receipt", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The unclaimed-record line appears only in NEW affected mode, and only once its
                // receipt text is non-blank.
                if (affectedModeState.value == "NEW" && affectedReceiptState.value.isNotBlank()) Text("Unclaimed person record · ${affectedReceiptState.value}", fontSize = 12.sp)
            }
            // The error line is independent of the receipt, so both can show at once if both
            // states are set.
            val error = errorState.value; if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
