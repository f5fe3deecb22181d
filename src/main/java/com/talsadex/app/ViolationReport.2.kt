/*
 * Validates the input for three screen actions, then runs a ViolationReportApi call in a coroutine
 * on the caller's scope. Before each call it clears the error and raises the busy flag, and it
 * lowers the flag after the call succeeds or fails. Results come back only through writes into the
 * passed MutableState holders. requestFee fills feeIntent and preselects pin, and payFee refuses
 * to run until both are set.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Search, fee quote and fee payment actions of the violation report screen.
// Each runs its request on the given scope and reports progress and errors
// through the passed states.
internal fun searchViolations(
    scope: CoroutineScope,
    query: MutableState<String>,
    error: MutableState<String?>,
    countryCode: MutableState<String>,
    selectedViolation: MutableState<ReportViolation?>,
    busy: MutableState<Boolean>,
    results: MutableState<List<ReportViolation>>,
    listState: LazyListState,
    name: String,
    domain: String,
) {
    val trimmedName = name.trim()
    // The search is rejected only when both the name and the domain are blank, so a domain alone
    // is enough.
    if (trimmedName.isBlank() && domain.isBlank()) {
        error.value = "Enter the offense you observed"
        return
    }
    if (countryCode.value.isBlank()) {
        error.value = "Choose the incident country first"
        return
    }
    // The query shows the domain when one is given and the trimmed name otherwise; for example,
    // name " speeding " with a blank domain gives "speeding".
    query.value = if (domain.isBlank()) trimmedName else domain
    selectedViolation.value = null
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            ViolationReportApi.violations(trimmedName, countryCode.value, domain)
        }.onSuccess {
            results.value = it
            // An empty list still replaces the old results, so the list clears while the message
            // shows.
            if (it.isEmpty()) {
                error.value = "No matching current offense"
            } else {
                // Bring the new results into view
                scope.launch { listState.animateScrollToItem(0) }
            }
        }.onFailure {
            error.value = it.message ?: "Could not search violations"
        }
        busy.value = false
    }
}

internal fun requestFee(
    scope: CoroutineScope,
    person: MutableState<ReportPerson?>,
    error: MutableState<String?>,
    feeIntent: MutableState<ReportFeeIntent?>,
    busy: MutableState<Boolean>,
    pin: MutableState<String>,
) {
    if (person.value?.streamerProtected == true) {
        error.value = "Streamer reports are disabled"
        return
    }
    // When a quote is already held, the call returns silently and leaves busy and error as they
    // were.
    if (feeIntent.value != null) return
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { ViolationReportApi.feeQuote() }
            .onSuccess {
                feeIntent.value = it
                // Preselects the first account id, or an empty string when there are no accounts,
                // which payFee then rejects as blank.
                pin.value = it.accounts.firstOrNull()?.id.orEmpty()
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun payFee(
    scope: CoroutineScope,
    feeIntent: MutableState<ReportFeeIntent?>,
    error: MutableState<String?>,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    feePaid: MutableState<Boolean>,
) {
    val intent = feeIntent.value ?: run {
        error.value = "Get the filing fee first"
        return
    }
    if (pin.value.isBlank()) {
        error.value = "Select an eligible Finance account"
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { ViolationReportApi.payFee(intent.id, pin.value) }
            .onSuccess {
                // Any paymentState other than exactly "PAID" leaves feePaid false and sets the
                // not-settled message.
                feePaid.value = it.optString("paymentState") == "PAID"
                if (!feePaid.value) error.value = "Payment has not settled yet"
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}
