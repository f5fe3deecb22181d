/*
 * Submits the chosen candidate for a relation in a coroutine, raising the busy flag around the
 * request. On success it stores the returned payload and reports a message; on failure it stores
 * the error message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FamilyCandidateSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val relation: String,
    private val candidate: FamilyCandidate,
    private val modeState: MutableState<String>,
    private val onAction: (String) -> Unit,
    private val payloadState: MutableState<FamilyPayload?>,
    private val errorState: MutableState<String?>
) : Function0<Unit> {
    public override operator fun invoke() {
        // Set before launch so the flag is already true before the coroutine starts; it is cleared
        // after success or failure.
        busyState.value = true
        coroutineScope.launch {
            val mode = modeState.value
            // Any exception from the request ends up in errorState as its message, which may be
            // null, and the earlier payload is left unchanged.
            runCatching { FamilyApi.select(relation, mode, candidate.id) }
                .onSuccess { value ->
                    payloadState.value = value
                    // The mode is read once before the request, so the message follows the mode
                    // that was sent.
                    onAction.invoke(if (mode == "ADOPTIVE") "Adoption review opened" else "Sponsorship started")
                }
                .onFailure { error ->
                    errorState.value = error.message
                }
            busyState.value = false
        }
    }
}
