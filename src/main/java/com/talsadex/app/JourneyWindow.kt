/*
 * Immutable record pairing a window code and label with an integer rank and detail text.
 */
package com.talsadex.app

data class JourneyWindow(
    val code: String,
    val label: String,
    val rank: Int,
    val detail: String,
)
