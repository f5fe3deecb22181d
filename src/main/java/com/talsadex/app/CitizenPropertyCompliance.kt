/*
 * Holds one compliance record as immutable strings, where equality compares all ten fields and
 * copy() builds changed versions.
 */
package com.talsadex.app

data class CitizenPropertyCompliance(
    val id: String,
    val caseId: String,
    val objectType: String,
    val objectId: String,
    val code: String,
    val severity: String,
    val state: String,
    val finding: String,
    val correction: String,
    val due: String,
)
