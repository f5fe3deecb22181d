/*
 * Confirms a return handoff with the code entered for it, or an empty string if none, and calls
 * done only when the call succeeds.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun confirmLfReturn(
    username: String,
    handoff: LfHandoff,
    codes: MutableState<Map<String, String>>,
    onAction: (String) -> Unit,
    done: () -> Unit,
) {
    runCatching {
        LostFoundApi.confirm(username, handoff.id, codes.value[handoff.id].orEmpty())
    }.onSuccess {
        onAction("Return confirmed")
        done()
    }.onFailure { e ->
        onAction(e.message ?: "Unable to confirm")
    }
}
