/*
 * Loads a user's code and charity data into Compose state; on failure the error takes the
 * exception message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

private suspend fun loadCodeCharityData(
    error: MutableState<String?>,
    username: String,
    data: MutableState<JourneyCodeCharityData?>
) {
    error.value = null
    runCatching {
        CitizenCodeCharityApi.get(username)
    }.onSuccess {
        data.value = it
    }.onFailure {
        error.value = it.message
    }
}
