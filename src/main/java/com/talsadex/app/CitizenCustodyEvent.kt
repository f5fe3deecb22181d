/*
 * Immutable record of one custody state transition, with every field kept as a string.
 */
package com.talsadex.app

data class CitizenCustodyEvent(
    val type: String,
    val fromState: String,
    val toState: String,
    val authority: String,
    val location: String,
    val at: String,
)
