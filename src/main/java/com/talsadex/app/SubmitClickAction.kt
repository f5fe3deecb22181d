package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that marks the form busy and submits the biological record in the background.
internal fun submitClickAction(
    coroutineScope: CoroutineScope,
    busy: MutableState<Boolean>,
    scope: String,
    name: MutableState<String>,
    birthDate: MutableState<String>,
    amount: MutableState<String>,
    currency: MutableState<String>,
    onAction: (String) -> Unit,
    payload: MutableState<FamilyPayload?>,
    error: MutableState<String?>,
): () -> Unit = {
    busy.value = true
    coroutineScope.launch {
        // busy is set true before the launch and reset by submitBiologicalRecord once the call
        // finishes.
        submitBiologicalRecord(scope, name, birthDate, amount, currency, onAction, payload, error, busy)
    }
}
