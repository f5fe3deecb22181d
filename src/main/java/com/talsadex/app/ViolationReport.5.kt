/*
 * Turns the violation report screen's shared state into the ordered rows of a lazy list, where
 * each row is a composable that receives the state holders it reads or writes. Five rows are
 * always emitted first, and the attachment row and the submit row are always emitted near the end.
 * The rows between them depend on the selected violation's id prefix or exact id, its
 * reportContext, whether a police offense is chosen, and the search text. Every row shares the
 * same MutableState objects, so a write in one row can change which rows the next list build
 * emits. Rows appear on screen in the order of the item calls.
 */
package com.talsadex.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Builds the items of the violation report screen's lazy list from the screen's state.
private fun LazyListScope.buildViolationItems(
    scope: CoroutineScope,
    offenseStage: MutableState<String>,
    reportCountryId: MutableState<String>,
    reportSubdivisionId: MutableState<String>,
    violenceType: MutableState<String>,
    violenceFromFileBytes: MutableState<java.io.File?>,
    violenceEvidenceDescription: MutableState<String>,
    documentPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    selectedViolation: MutableState<ReportViolation?>,
    pickImageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    documentNumber: MutableState<String>,
    documentIssueDate: MutableState<String>,
    socialServiceType: MutableState<String>,
    proceedingsNumber: MutableState<String>,
    statusComplaintNumber: MutableState<String>,
    statusSourceSearch: MutableState<String>,
    statusSourceResults: MutableState<List<com.talsadex.app.network.ReportStatusSource>>,
    selectedStatusSource: MutableState<com.talsadex.app.network.ReportStatusSource?>,
    statusTrackingCaseNumber: MutableState<String>,
    statusTrackingError: MutableState<String?>,
    statusCheckError: MutableState<String?>,
    currentStatus: MutableState<com.talsadex.app.network.ReportStatusResponse?>,
    reportAttachments: MutableState<List<ReportAttachment>>,
    violationsListState: LazyListState,
    violationSearchQuery: MutableState<String>,
    violationCategory: MutableState<String>,
    documentIssuePlace: MutableState<String>,
    selectedPoliceOffense: MutableState<PoliceOffense?>,
    filteredReportViolations: MutableState<List<ReportViolation>>,
    policeOffenseCatalog: MutableState<List<PoliceOffense>>,
    reportCountries: MutableState<List<ReportCountry>>,
    offenseDescription: MutableState<String>,
    documentSearch: MutableState<String>,
    offenseStages: MutableState<List<ReportOffenseStage>>,
    selectedOffenseStageIndex: MutableState<Int?>,
    offenseStageNote: MutableState<String>,
    costDescription: MutableState<String>,
    costAmount: MutableState<String>,
    customOffenseTitle: MutableState<String>,
    suspectedTarget: MutableState<String>,
    suspectCountryFilter: MutableState<String>,
    suspectSearch: MutableState<String>,
    suspectedCrime: MutableState<String>,
    suspectPerson: MutableState<ReportPerson?>,
    offenseLocation: MutableState<String>,
    offenseStageError: MutableState<String?>,
    incidentDate: MutableState<String>,
    incidentTime: MutableState<String>,
    incidentPlace: MutableState<String>,
    incidentAmount: MutableState<String>,
    incidentNotes: MutableState<String>,
    attachedImage: MutableState<Bitmap?>,
    feeIntent: MutableState<ReportFeeIntent?>,
    feePreview: MutableState<ReportFeePreview?>,
    feeError: MutableState<String?>,
    submitError: MutableState<String?>,
    onReport: (String) -> Unit,
    reportSubmitted: MutableState<String?>
) {
    // These first five rows are emitted on every build, whatever is selected.
    item { ViolationReportScreen12Item1(scope, offenseStage, reportCountryId, reportSubdivisionId, violenceType, violenceFromFileBytes, violenceEvidenceDescription) }
    item { ViolationReportScreen12Item2(documentPickerLauncher, selectedViolation, pickImageLauncher, takePictureLauncher, documentNumber, documentIssueDate, socialServiceType, proceedingsNumber) }
    item { ViolationReportScreen12Item3(scope, statusComplaintNumber, statusSourceSearch, statusSourceResults, selectedStatusSource, statusTrackingCaseNumber, violenceFromFileBytes, statusTrackingError, statusCheckError, currentStatus, reportAttachments) }
    item { ViolationReportScreen12Item4(scope, violationsListState, violationSearchQuery, violationCategory, documentIssuePlace, selectedViolation, selectedPoliceOffense, filteredReportViolations, policeOffenseCatalog, reportCountries, offenseDescription, statusTrackingError, violenceFromFileBytes, documentSearch, offenseStages, selectedOffenseStageIndex, offenseStageNote) }
    item { ViolationReportScreen12Item5(documentSearch, selectedViolation, selectedPoliceOffense, statusTrackingError, documentIssuePlace) }
    // The row is shown only for ids that begin with "COST-", so "COST-12" gets it and "P-COST"
    // does not. With nothing selected, null == true is false, so the row is skipped.
    if (selectedViolation.value?.id?.startsWith("COST-") == true) { item { ViolationReportScreen12Item6(costDescription, selectedViolation, costAmount) } }
    // Offense suggestions while none is chosen; the extra item follows when no title matches the search text.
    if (documentIssuePlace.value.isNotBlank() && documentSearch.value.trim().length >= 2 && selectedPoliceOffense.value == null) {
        // The list is read once, so the key lambda and the row content index into the same
        // snapshot.
        val list = policeOffenseCatalog.value
        // Compose requires each key to be unique within the list, so catalog ids must not repeat.
        items(list.size, key = { list[it].id }) { ViolationReportScreen12Item9(list[it], selectedPoliceOffense, selectedViolation, filteredReportViolations, documentSearch, offenseDescription, statusTrackingError, customOffenseTitle) }
        // The title check trims the search text and ignores case, so the search " Theft " matches
        // the title "theft" and hides the extra row. An empty catalog always shows the extra row.
        if (policeOffenseCatalog.value.none { it.title.equals(documentSearch.value.trim(), ignoreCase = true) }) { item { ViolationReportScreen12Item10(documentSearch, selectedPoliceOffense, selectedViolation, filteredReportViolations, statusTrackingError, customOffenseTitle) } }
    }
    // The same snapshot pattern applies here, and these rows are listed whether or not a violation
    // is selected.
    val violations = filteredReportViolations.value
    // Each row receives the violation plus the offense-stage state, and violation ids serve as
    // keys, so they must be unique.
    items(violations.size, key = { violations[it].id }) { index -> val v = violations[index]; ViolationReportScreen12Item12(v, selectedPoliceOffense, selectedViolation, offenseStages, selectedOffenseStageIndex, offenseStageNote) }
    // The ONLINE_PHONE context adds the suspect row and, through the flag below, also hides the
    // offense row.
    if (selectedViolation.value?.reportContext == "ONLINE_PHONE") { item { ViolationReportScreen12Item13(selectedViolation, suspectedTarget, suspectCountryFilter, suspectSearch, suspectedCrime, suspectPerson) } }
    // For example, id "P-RPT7" gives true, but "COST-5" with context "ONLINE_PHONE" gives false.
    // With no violation selected, null != "ONLINE_PHONE" is true, so a chosen offense alone is
    // enough to show the row.
    val showOffenseSelect = (selectedPoliceOffense.value != null || selectedViolation.value?.id?.startsWith("P-RPT") == true || selectedViolation.value?.id == "P-0261" || selectedViolation.value?.id?.startsWith("COST-") == true) && selectedViolation.value?.reportContext != "ONLINE_PHONE"
    if (showOffenseSelect) { item { ViolationReportScreen12Item14(offenseDescription, selectedPoliceOffense, offenseLocation) } }
    // The !! cannot fail because the first operand has already checked for null. A "FAM-" id shows
    // stages even when offenseStageApplicable is false.
    if (selectedViolation.value != null && (selectedViolation.value!!.id.startsWith("FAM-") || selectedViolation.value!!.offenseStageApplicable)) { item { ViolationReportScreen12Item16(offenseStageError, offenseStages, offenseStageNote, selectedOffenseStageIndex) } }
    // Item17 takes place before amount, while Item18 and Item19 take amount before place. Each
    // call must follow its own row's parameter order.
    selectedViolation.value?.let { v ->
        if (v.id.startsWith("P-PC000")) { item { ViolationReportScreen12Item17(incidentDate, incidentTime, incidentPlace, incidentAmount, incidentNotes) } }
    }
    // This check is independent of the "P-PC000" check. Because the prefixes differ, at most one
    // of the incident rows from these three checks appears.
    selectedViolation.value?.let { v ->
        if (v.id.startsWith("MICD-")) { item { ViolationReportScreen12Item18(incidentDate, incidentTime, incidentAmount, incidentPlace, incidentNotes) } }
    }
    // This one is an exact id match, unlike the prefix checks above it.
    if (selectedViolation.value?.id == "P-MG0001") { item { ViolationReportScreen12Item19(incidentDate, incidentTime, incidentAmount, incidentPlace, incidentNotes) } }
    // The attachment row is always emitted, after every conditional row.
    item { ViolationReportScreen12Item20(violenceFromFileBytes, reportAttachments, documentNumber, socialServiceType, proceedingsNumber, selectedViolation, suspectedCrime, suspectSearch, selectedPoliceOffense, attachedImage, documentIssueDate) }
    // The fee row appears only when no police offense is chosen and the id starts with neither
    // "P-MUS" nor "COST-". With nothing selected at all, both negated checks are true, so the fee
    // row is shown.
    if (selectedPoliceOffense.value == null && !(selectedViolation.value?.id?.startsWith("P-MUS") == true) && selectedViolation.value?.id?.startsWith("COST-") != true) { item { ViolationReportScreen12Item21(scope, feeIntent, feePreview, violenceFromFileBytes, selectedViolation, documentNumber, socialServiceType, proceedingsNumber, reportAttachments, statusTrackingError, feeError, submitError) } }
    // The submit row always comes last. It receives nearly every state holder, together with
    // onReport and reportSubmitted, so a new field that feeds a report must also be passed here.
    item { ViolationReportScreen12Item22(scope, onReport, selectedPoliceOffense, selectedViolation, violenceFromFileBytes, reportAttachments, documentNumber, socialServiceType, proceedingsNumber, suspectedCrime, suspectSearch, documentIssueDate, submitError, feeIntent, incidentDate, incidentTime, incidentAmount, incidentPlace, incidentNotes, documentIssuePlace, statusTrackingError, offenseDescription, costDescription, costAmount, customOffenseTitle, offenseLocation, statusComplaintNumber, statusTrackingCaseNumber, statusCheckError, documentSearch, statusSourceResults, suspectedTarget, offenseStages, selectedOffenseStageIndex, offenseStageNote, feePreview, suspectCountryFilter, suspectPerson, reportSubmitted) }
}
