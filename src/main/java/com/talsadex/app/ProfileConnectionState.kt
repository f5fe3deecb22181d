/*
 * Snapshot of one profile connection; the defaults mean there is no connection, with a limit of
 * 150.
 */
package com.talsadex.app

data class ProfileConnectionState(
    val id: Long = 0,
    val status: String = "NONE",
    val direction: String = "",
    val type: String = "",
    val other: String = "",
    val count: Int = 0,
    val limit: Int = 150
)
