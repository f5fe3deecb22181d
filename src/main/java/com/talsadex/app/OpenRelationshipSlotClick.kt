/*
 * On click, launches a coroutine in the given scope that calls
 * CitizenStateApi.openRelationshipSlot with the username and the slot's number. On success it
 * reports a message through onAction and reloads the payload. On failure it stores the exception
 * message in error. The busy flag stops a new request from launching while one is in flight.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Open a vacant relationship-slot roster for three-choice matching.
 */
internal class OpenRelationshipSlotClick(
    private val busy: MutableState<Boolean>,
    private val username: String,
    private val slot: CitizenRelationshipSlot,
    private val onAction: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onMinorModeChanged: (Boolean) -> Unit,
    private val payload: MutableState<CitizenOfficialPayload?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value) {
            scope.launch {
                busy.value = true
                runCatching {
                    CitizenStateApi.openRelationshipSlot(username, slot.slotNo)
                }.onSuccess {
                    onAction("Three-choice matching opened")
                    reloadPayload(scope, username, onMinorModeChanged, payload, error)
                }.onFailure { error.value = it.message }
                // Runs after either outcome, because runCatching absorbs the exception, so busy is
                // reset even when the call fails.
                busy.value = false
            }
        }
    }
}
