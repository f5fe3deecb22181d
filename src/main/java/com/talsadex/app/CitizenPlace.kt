/*
 * Immutable record of one place, with distance as whole number.
 */
package com.talsadex.app

data class CitizenPlace(val id: String, val kind: String, val name: String, val address: String, val category: String, val distance: Int, val verification: String)
