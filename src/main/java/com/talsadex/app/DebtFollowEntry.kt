/*
 * Holds one follow record: a debt id, a username and a name.
 */
package com.talsadex.app

data class DebtFollowEntry(
    val debtId: String,
    val username: String,
    val name: String
)
