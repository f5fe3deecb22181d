/*
 * Immutable record of one pet right; baseline flags baseline rights.
 */
package com.talsadex.app

data class CitizenPetRight(val code: String, val name: String, val baseline: Boolean, val description: String)
