/*
 * Immutable record pairing an id, amount and currency with a list of finance accounts.
 */
package com.talsadex.app

data class ReportFeeIntent(
    val id: String,
    val amount: Double,
    val currency: String,
    val accounts: List<ReportFinanceAccount>
)
