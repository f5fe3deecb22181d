/*
 * Saves a user's new charity, replaces the shown data with the server's reply and reports the
 * outcome through onMessage.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

private suspend fun saveCharity(
    saving: MutableState<Boolean>,
    username: String,
    previousCharity: String,
    charity: String,
    onMessage: (String) -> Unit,
    data: MutableState<JourneyCodeCharityData?>
) {
    saving.value = true
    runCatching {
        CitizenCodeCharityApi.setCharity(username, previousCharity, charity)
    }.onSuccess {
        data.value = it
        onMessage("Charity saved")
    }.onFailure {
        onMessage(it.message ?: "Unable to save charity")
    }
    // This is reached after either outcome, because runCatching catches the failure.
    saving.value = false
}
