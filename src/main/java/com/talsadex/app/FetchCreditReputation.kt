/*
 * Suspending entry point that gets a credit reputation for a username by delegating to
 * CreditReputationApi.fetch.
 */
package com.talsadex.app

internal suspend fun fetchCreditReputation(username: String): CreditReputation = CreditReputationApi.fetch(username)
