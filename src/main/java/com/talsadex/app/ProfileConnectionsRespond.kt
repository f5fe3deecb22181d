package com.talsadex.app

/**
 * Sends the entry's id, not its username, with the raw action string such as ACCEPT or DECLINE.
 */
internal suspend fun respondToProfileConnection(
    person: ProfileConnectionEntry,
    action: String
) = ProfileConnectionsApi.respond(person.id, action)
