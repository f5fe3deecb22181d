/*
 * Holds one credit obligation: principal, monthly payment, balance, status and next due time as
 * text.
 */
package com.talsadex.app

data class CitizenCreditObligation(
    val id: String,
    val purpose: String,
    val currency: String,
    val principal: Double,
    val monthlyPayment: Double,
    val balance: Double,
    val status: String,
    val nextDueAt: String,
)
