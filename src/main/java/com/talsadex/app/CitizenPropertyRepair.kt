/*
 * Repair record keyed to caseId and unitId, with due and completed held as strings.
 */
package com.talsadex.app

data class CitizenPropertyRepair(
    val id: String, val caseId: String, val unitId: String, val category: String,
    val severity: String, val description: String, val state: String, val due: String,
    val completed: String, val verification: String,
)
