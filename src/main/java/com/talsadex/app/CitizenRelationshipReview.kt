/*
 * Holds one participant's review result and finding, with baseline and current equity values.
 */
package com.talsadex.app

data class CitizenRelationshipReview(
    val participantLabel: String,
    val result: String,
    val finding: String,
    val baselineEquity: Double,
    val currentEquity: Double
)
