/*
 * Wallet snapshot; balance is stored as given, not computed from the lifetime totals.
 */
package com.talsadex.app

data class CitizenCivicWallet(
    val balance: Int,
    val lifetimeEarned: Int,
    val lifetimeSpent: Int,
    val lifetimeAdjusted: Int,
    val updatedAt: String
)
