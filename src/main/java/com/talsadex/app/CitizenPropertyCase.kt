/*
 * Holds one case as immutable strings, and the data class supplies value equality, hashing and
 * copy().
 */
package com.talsadex.app

data class CitizenPropertyCase(
    val id: String,
    val serviceId: String,
    val serviceName: String,
    val type: String,
    val stage: String,
    val citizenStatus: String,
    val state: String,
    val updated: String,
    val closure: String,
)
