/*
 * Immutable identity details: an age that may be null, plus a birth date and a verification value,
 * both held as strings.
 */
package com.talsadex.app

data class JourneyIdentity(
    val age: Int?,
    val birthDate: String,
    val verification: String,
)
