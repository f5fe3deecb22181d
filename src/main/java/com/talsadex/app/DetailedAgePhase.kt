/*
 * File-private record of a label, a float progress, a band index and a current third.
 */
package com.talsadex.app

private data class DetailedAgePhase(
    val label: String,
    val progress: Float,
    val bandIndex: Int,
    val currentThird: Int,
)
