/*
 * Immutable ticket record; amount may be null, with currency kept as separate text.
 */
package com.talsadex.app

data class CitizenPoliceTicket(
    val id: String,
    val caseId: String,
    val ruleId: String,
    val description: String,
    val amount: Double?,
    val currency: String,
    val status: String,
    val dueAt: String
)
