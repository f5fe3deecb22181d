/*
 * Plain property record; a null floorArea stays distinct from zero area.
 */
package com.talsadex.app

data class CitizenPropertyProperty(
    val id: String, val address: String, val type: String, val tenure: String,
    val ownership: String, val occupancy: String, val compliance: String, val floorArea: Double?,
)
