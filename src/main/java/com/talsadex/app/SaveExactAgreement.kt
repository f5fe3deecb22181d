/*
 * Saves both participants' exact commitments for a process, reading each Compose state holder once
 * when the call is made. Busy is set around the call; success shows a message and reloads, while
 * failure passes the exception message on.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun saveExactAgreement(
    onBusy: (Boolean) -> Unit,
    username: String,
    process: CitizenOfficialProcess,
    currency: MutableState<String>,
    aMoney: MutableState<String>,
    aTime: MutableState<String>,
    aResidence: MutableState<String>,
    aTasks: MutableState<String>,
    aCare: MutableState<String>,
    bMoney: MutableState<String>,
    bTime: MutableState<String>,
    bResidence: MutableState<String>,
    bTasks: MutableState<String>,
    bCare: MutableState<String>,
    onAction: (String) -> Unit,
    onReload: () -> Unit,
    onError: (String?) -> Unit
) {
    onBusy(true)
    runCatching {
        CitizenStateApi.saveExactRelationshipPlan(
            username,
            process.id,
            currency.value,
            aMoney.value.toDoubleOrNull() ?: 0.0,
            aTime.value,
            aResidence.value,
            aTasks.value,
            aCare.value,
            bMoney.value.toDoubleOrNull() ?: 0.0,
            bTime.value,
            bResidence.value,
            bTasks.value,
            bCare.value
        )
    }.onSuccess {
        onAction("Exact relationship commitments saved")
        onReload()
    }.onFailure { onError(it.message) }
    onBusy(false)
}
