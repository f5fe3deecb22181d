/*
 * Immutable reference pairing a foundation id and name with an integer weight.
 */
package com.talsadex.app

data class JourneyFoundationRef(
    val id: String,
    val name: String,
    val weight: Int,
)
