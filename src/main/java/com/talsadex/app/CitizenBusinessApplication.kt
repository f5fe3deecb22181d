/*
 * Holds one business application as immutable values, with its submitted and updated times stored
 * as Strings.
 */
package com.talsadex.app

data class CitizenBusinessApplication(
    val id: String,
    val caseId: String,
    val businessId: String,
    val type: String,
    val permitType: String,
    val stage: String,
    val state: String,
    val submittedAt: String,
    val updatedAt: String
)
