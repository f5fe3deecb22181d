/*
 * Holds one application as an immutable value built only from plain string fields.
 */
package com.talsadex.app

data class CitizenPropertyApplication(
    val id: String,
    val caseId: String,
    val type: String,
    val state: String,
    val priority: String,
    val due: String,
    val decision: String,
    val reason: String,
)
