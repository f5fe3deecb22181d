/*
 * Requests a monthly installment plan for one claim and reports the outcome through onAction; a
 * failure leaves the selection and the reload counter untouched.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun createInstallment(
    username: String,
    claim: CitizenHealthClaim,
    months: Int,
    onAction: (String) -> Unit,
    installmentClaim: MutableState<CitizenHealthClaim?>,
    reload: MutableIntState,
) {
    // runCatching turns any thrown error, cancellation included, into the failure message.
    runCatching {
        CitizenStateApi.createHealthInstallment(username, claim.id, months)
    }.onSuccess {
        installmentClaim.value = null
        onAction("Installment plan created")
        reload.intValue++
    }.onFailure { onAction(it.message ?: "Installment failed") }
}
