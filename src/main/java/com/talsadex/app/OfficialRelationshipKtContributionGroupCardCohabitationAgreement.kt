/*
 * Suspend action that asks CitizenStateApi to create a COHABITATION agreement for the group's
 * process, keeping busy true while the request runs and sending the outcome to onSaved or onError.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OfficialRelationshipKtContributionGroupCardCohabitationAgreement(private val busy: MutableState<Boolean>, private val username: String, private val group: CitizenRelationshipContributionGroup, private val onSaved: () -> Unit, private val onError: (String?) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        val result = runCatching {
            // The agreement kind is a fixed string, so this action can only request a cohabitation
            // agreement.
            CitizenStateApi.createRelationshipAgreement(username, group.processId, "COHABITATION")
        }
        result.onSuccess { onSaved() }
        result.onFailure { onError(it.message) }
        busy.value = false
    }
}
