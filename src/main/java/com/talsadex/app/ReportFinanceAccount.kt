/*
 * Immutable account record holding an id, a kind string, a balance and its own currency.
 */
package com.talsadex.app

data class ReportFinanceAccount(
    val id: String,
    val kind: String,
    val balance: Double,
    val currency: String
)
