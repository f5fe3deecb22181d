/*
 * Submits a private policy for a plan for verification. Success closes the dialog, reports a
 * message and increments the reload counter, while failure only reports the error and leaves the
 * dialog open.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submitPrivatePolicy(
    username: String,
    plan: CitizenHealthPlan,
    policyNumber: String,
    startDate: String,
    endDate: String,
    onAction: (String) -> Unit,
    privateDialog: MutableState<Boolean>,
    reload: MutableIntState,
) {
    runCatching {
        // The dates are passed through as unparsed strings.
        CitizenStateApi.submitPrivateHealthPolicy(
            username,
            plan.id,
            policyNumber,
            startDate,
            endDate,
        )
    }.onSuccess {
        privateDialog.value = false
        onAction("Private policy submitted for verification")
        reload.intValue++
    }.onFailure { onAction(it.message ?: "Submission failed") }
}
