/*
 * Holds one diagnostic study tied to a case: its type, state, critical flag, result, and result
 * and acknowledgement times as strings.
 */
package com.talsadex.app

data class CitizenHealthDiagnostic(
    val id: String,
    val caseId: String,
    val type: String,
    val study: String,
    val state: String,
    val critical: Boolean,
    val result: String,
    val resultedAt: String,
    val acknowledgedAt: String,
)
