package com.talsadex.app

/**
 * The two calls run one after the other; if either throws, no pair is returned.
 */
internal suspend fun loadProfileConnections() =
    ProfileConnectionsApi.directory() to ProfileConnectionsApi.debtFollows()
