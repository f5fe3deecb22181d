/*
 * Fetches the list of connection invites from the connections API.
 */
package com.talsadex.app

internal suspend fun loadConnectionInbox(): List<ProfileConnectionInvite> = ProfileConnectionsApi.inbox()
