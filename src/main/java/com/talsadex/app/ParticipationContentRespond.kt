/*
 * Records a user's value and note for one participation item via CitizenStateApi; success notifies
 * onAction and reloads data, while failure puts the exception message, or a fallback text, into
 * error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun respondParticipationContent(
    username: String,
    item: CitizenParticipationItem,
    value: String,
    note: String,
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<CitizenParticipationData?>,
) {
    // Exceptions from the API call go to onFailure, not the caller.
    runCatching {
        CitizenStateApi.respondParticipation(
            username = username,
            itemId = item.id,
            value = value,
            note = note,
        )
    }
        .onSuccess {
            onAction("Response recorded")
            reloadParticipationContent(scope, loading, error, username, data)
        }
        .onFailure { error.value = it.message ?: "Could not record response" }
}
