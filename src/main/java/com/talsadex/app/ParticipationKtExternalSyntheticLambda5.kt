/*
 * Captures one participation item with its scope, user, callback and state holders; invoking it
 * with a value and note forwards all of them to onRespondParticipation.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ParticipationKtExternalSyntheticLambda5(
    private val scope: CoroutineScope,
    private val username: String,
    private val item: CitizenParticipationItem,
    private val onAction: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<CitizenParticipationData?>,
) : (String, String) -> Any? {
    override fun invoke(value: String, note: String): Any? {
        // The call-time value and note follow the captured fields.
        return onRespondParticipation(scope, username, item, onAction, loading, error, data, value, note)
    }
}
