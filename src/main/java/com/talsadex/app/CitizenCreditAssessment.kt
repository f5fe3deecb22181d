/*
 * Holds one credit assessment for a case: requested, ceiling and approved amounts, their gap,
 * status and term.
 */
package com.talsadex.app

data class CitizenCreditAssessment(
    val id: String,
    val caseId: String,
    val purpose: String,
    val currency: String,
    val requested: Double,
    val ceiling: Double,
    val approved: Double,
    val gap: Double,
    val gapState: String,
    val status: String,
    val termMonths: Int,
    val detail: String,
)
