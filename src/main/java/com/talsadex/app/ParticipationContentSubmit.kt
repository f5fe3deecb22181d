/*
 * Submits the trimmed body as a petition or proposal via CitizenStateApi, with the type derived
 * from title; success clears the body, notifies onAction and reloads data, while failure records
 * an error message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitParticipationContent(
    username: String,
    title: String,
    body: MutableState<String>,
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<CitizenParticipationData?>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        CitizenStateApi.submitParticipation(
            username = username,
            type = participationTypeFor(title),
            body = body.value.trim(),
        )
    }
        .onSuccess {
            body.value = ""
            onAction(if (title == "Petitions") "Petition submitted" else "Proposal submitted")
            reloadParticipationContent(scope, loading, error, username, data)
        }
        .onFailure { error.value = it.message ?: "Submission failed" }
    // Runs after either branch, so the sending flag is reset whether the submission succeeded or
    // failed.
    sending.value = false
}
