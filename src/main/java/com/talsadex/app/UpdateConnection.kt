/*
 * Applies a connection action and returns the new state: REQUEST sends the chosen values, and
 * other actions respond by the current id.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun updateConnection(
    action: String,
    username: String,
    chosen: MutableState<String>,
    chosenOther: MutableState<String>,
    state: MutableState<ProfileConnectionState>
): ProfileConnectionState =
    if (action == "REQUEST") {
        ProfileConnectionsApi.request(username, chosen.value, chosenOther.value)
    } else {
        ProfileConnectionsApi.respond(state.value.id, action)
        // The string reply from respond is discarded, so the state is reloaded by username
        // instead.
        ProfileConnectionsApi.status(username)
    }
