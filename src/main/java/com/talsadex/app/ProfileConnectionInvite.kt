/*
 * Carries a connection invite's id, user names and type strings.
 */
package com.talsadex.app

data class ProfileConnectionInvite(
    val id: Long,
    val username: String,
    val name: String,
    val type: String,
    val other: String,
)
