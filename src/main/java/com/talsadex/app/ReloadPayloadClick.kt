/*
 * Click handler that calls reloadPayload again with the same scope, username, minor-mode callback,
 * payload and error holders each time it is invoked, so the fetched result and any failure land in
 * those states.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Re-fetches the Official payload on demand.
 */
internal class ReloadPayloadClick(
    private val scope: CoroutineScope,
    private val username: String,
    private val onMinorModeChanged: (Boolean) -> Unit,
    private val payload: MutableState<CitizenOfficialPayload>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reloadPayload(scope, username, onMinorModeChanged, payload, error)
    }
}
