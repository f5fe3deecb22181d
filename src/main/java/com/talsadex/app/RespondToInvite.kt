/*
 * Sends the chosen action for an invite and returns the API's string reply.
 */
package com.talsadex.app

private suspend fun respondToInvite(request: ProfileConnectionInvite, action: String): String =
    ProfileConnectionsApi.respond(request.id, action)
