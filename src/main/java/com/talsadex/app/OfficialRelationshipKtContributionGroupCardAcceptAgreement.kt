/*
 * Suspend action that accepts the relationship agreement for a contribution group's process,
 * keeping busy true while the request runs and reporting success or the failure message to
 * callbacks.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OfficialRelationshipKtContributionGroupCardAcceptAgreement(private val busy: MutableState<Boolean>, private val username: String, private val group: CitizenRelationshipContributionGroup, private val onSaved: () -> Unit, private val onError: (String?) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        // runCatching turns any exception from the request into a failure result, so the error is
        // reported through onError instead of escaping the coroutine.
        val result = runCatching {
            CitizenStateApi.acceptRelationshipAgreement(username, group.processId)
        }
        result.onSuccess { onSaved() }
        result.onFailure { onError(it.message) }
        // busy is cleared only after onSaved or onError has run.
        busy.value = false
    }
}
