/*
 * Claims a lost-and-found match and reports the returned verification state through onAction,
 * calling done only on success.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun claimLfMatch(
    username: String,
    match: LfMatch,
    proofs: MutableState<Map<String, String>>,
    onAction: (String) -> Unit,
    done: () -> Unit,
) {
    runCatching {
        // No stored proof for this match sends an empty string.
        LostFoundApi.claim(username, match.id, proofs.value[match.id].orEmpty())
    }.onSuccess { json ->
        onAction("Claim ${json.optString("verificationState")}")
        done()
    }.onFailure { e ->
        onAction(e.message ?: "Unable to claim")
    }
}
