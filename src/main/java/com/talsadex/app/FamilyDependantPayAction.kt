/*
 * Pays for a dependant in a coroutine while the busy flag is raised. On success it replaces the
 * payload with the response and reports a fixed message; on failure it stores the error message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FamilyDependantPayAction(
    private val coroutineScope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val dependant: FamilyDependant,
    private val onAction: (String) -> Unit,
    private val payloadState: MutableState<FamilyPayload?>,
    private val errorState: MutableState<String?>
) : Function0<Unit> {
    public override operator fun invoke() {
        busyState.value = true
        coroutineScope.launch {
            runCatching { FamilyApi.pay(dependant.id) }
                .onSuccess { value ->
                    payloadState.value = value
                    onAction.invoke("Payment completed")
                }
                .onFailure { error ->
                    errorState.value = error.message
                }
            // Cleared after either outcome, so a failed payment does not leave the busy flag set.
            busyState.value = false
        }
    }
}
