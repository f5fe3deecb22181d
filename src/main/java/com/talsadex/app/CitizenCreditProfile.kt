/*
 * Holds an income and expense breakdown in one currency, with its verification time kept as text.
 */
package com.talsadex.app

data class CitizenCreditProfile(
    val currency: String,
    val usableIncome: Double,
    val essentialExpenses: Double,
    val mandatoryObligations: Double,
    val dependantCosts: Double,
    val resilienceReserve: Double,
    val verifiedAt: String,
)
