/*
 * Immutable six-field String record, compared and hashed by value.
 */
package com.talsadex.app

data class CitizenPropertyEvent(
    val id: String,
    val caseId: String,
    val type: String,
    val objectType: String,
    val objectId: String,
    val at: String
)
