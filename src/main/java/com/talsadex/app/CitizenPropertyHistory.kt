/*
 * Immutable seven-String record; equality covers every field, including from and to.
 */
package com.talsadex.app

data class CitizenPropertyHistory(
    val id: String,
    val caseId: String,
    val type: String,
    val agency: String,
    val from: String,
    val to: String,
    val at: String
)
