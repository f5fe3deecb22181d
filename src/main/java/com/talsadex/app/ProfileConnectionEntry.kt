/*
 * Carries one profile connection's identifiers and names, plus its type, status and direction
 * strings.
 */
package com.talsadex.app

data class ProfileConnectionEntry(
    val id: Long,
    val username: String,
    val name: String,
    val type: String,
    val other: String,
    val status: String,
    val direction: String,
)
