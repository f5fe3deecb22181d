/*
 * Holds one case's status snapshot, with every field as plain text.
 */
package com.talsadex.app

data class CitizenAnimalCase(
    val id: String,
    val service: String,
    val type: String,
    val stage: String,
    val citizenStatus: String,
    val state: String,
    val updated: String,
)
