/*
 * Immutable foundation record of active and completed counts, where the actual and difference
 * percentages default to null and the status defaults to "NEEDS_DATA".
 */
package com.talsadex.app

data class JourneyFoundation(
    val id: String,
    val name: String,
    val activeCount: Int,
    val completedCount: Int,
    val targetPercent: Double = 0.0,
    val actualPercent: Double? = null,
    val differencePercent: Double? = null,
    val budgetStatus: String = "NEEDS_DATA",
)
