/*
 * Describes a counted group of animals of one species.
 */
package com.talsadex.app

/**
 * The generated equality compares all six fields.
 */
data class CitizenAnimalGroup(
    val id: String,
    val species: String,
    val count: Int,
    val traceability: String,
    val reason: String,
    val welfare: String,
)
