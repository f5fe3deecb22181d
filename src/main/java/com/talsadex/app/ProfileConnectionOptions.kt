/*
 * Holds the connection type choices and the secondary choices offered to the user.
 */
package com.talsadex.app

data class ProfileConnectionOptions(
    val types: List<ProfileConnectionChoice>,
    val other: List<ProfileConnectionChoice>
)
