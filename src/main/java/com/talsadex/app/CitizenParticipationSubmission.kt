/*
 * One submission with type, body and status; unlike a response it has no itemId.
 */
package com.talsadex.app

data class CitizenParticipationSubmission(
    val id: String,
    val type: String,
    val body: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String
)
