/*
 * Holds the scope, flags, text state and callback captured for a submit action and, when invoked
 * with no arguments, forwards them all to onSubmitParticipation, returning whatever it returns.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ParticipationKtExternalSyntheticLambda4(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val username: String,
    private val title: String,
    private val body: MutableState<String>,
    private val onAction: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<CitizenParticipationData?>,
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments are passed in constructor order.
        return onSubmitParticipation(scope, sending, username, title, body, onAction, loading, error, data)
    }
}
