/*
 * Immutable record of a case notice with text fields, a numeric escalation level and status.
 */
package com.talsadex.app

data class CitizenPoliceNotice(
    val id: String,
    val caseId: String,
    val level: String,
    val title: String,
    val reason: String,
    val facts: String,
    val deadline: String,
    val escalation: Int,
    val nextConsequence: String,
    val status: String
)
