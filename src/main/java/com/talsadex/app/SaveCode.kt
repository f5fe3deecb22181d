/*
 * Saves a user's new code, passing the previous code along, and stores the returned data on
 * success.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

private suspend fun saveCode(
    saving: MutableState<Boolean>,
    username: String,
    previousCode: String,
    code: String,
    onMessage: (String) -> Unit,
    data: MutableState<JourneyCodeCharityData?>
) {
    saving.value = true
    runCatching {
        CitizenCodeCharityApi.setCode(username, previousCode, code)
    }.onSuccess {
        data.value = it
        onMessage("Code saved")
    }.onFailure {
        // A fixed fallback covers exceptions that have no message.
        onMessage(it.message ?: "Unable to save code")
    }
    saving.value = false
}
