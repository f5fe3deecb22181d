/*
 * Immutable health event record tied to an animal and group, with every field held as a String.
 */
package com.talsadex.app

data class CitizenAnimalHealth(val id: String, val animalId: String, val groupId: String, val type: String, val eventAt: String, val diagnosis: String, val treatment: String, val vaccine: String, val nextDue: String, val state: String)
