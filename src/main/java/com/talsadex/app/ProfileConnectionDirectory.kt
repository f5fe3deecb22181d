/*
 * Bundles a list of connection entries with a count and a limit value.
 */
package com.talsadex.app

data class ProfileConnectionDirectory(
    val connections: List<ProfileConnectionEntry>,
    val count: Int,
    val limit: Int,
)
