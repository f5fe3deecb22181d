/*
 * One answer tied to an item through itemId; timestamps stay plain strings.
 */
package com.talsadex.app

data class CitizenParticipationResponse(
    val id: String,
    val itemId: String,
    val value: String,
    val note: String,
    val createdAt: String,
    val updatedAt: String
)
