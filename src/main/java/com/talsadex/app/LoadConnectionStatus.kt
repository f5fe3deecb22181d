/*
 * Fetches a user's connection status, then the options, as one pair.
 */
package com.talsadex.app

internal suspend fun loadConnectionStatus(username: String):
        Pair<ProfileConnectionState, ProfileConnectionOptions> =
    ProfileConnectionsApi.status(username) to ProfileConnectionsApi.options()
