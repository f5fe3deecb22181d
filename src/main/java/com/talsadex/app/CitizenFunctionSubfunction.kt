/*
 * Immutable record of one subfunction: its id, name, description and citizen action text.
 */
package com.talsadex.app

data class CitizenFunctionSubfunction(
    val id: String,
    val name: String,
    val description: String,
    val citizenAction: String,
)
