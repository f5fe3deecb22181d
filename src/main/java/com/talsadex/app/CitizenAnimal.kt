/*
 * Holds one animal's descriptive record as immutable text fields.
 */
package com.talsadex.app

/**
 * The generated equals, hashCode and copy cover all ten fields, id included.
 */
data class CitizenAnimal(
    val id: String,
    val name: String,
    val animalClass: String,
    val species: String,
    val breed: String,
    val sex: String,
    val identifier: String,
    val location: String,
    val welfare: String,
    val life: String,
)
