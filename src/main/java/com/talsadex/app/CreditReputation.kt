package com.talsadex.app

/**
 * Bundles a named score and grade with factor and adjustment lists and an owner flag.
 */
data class CreditReputation(
    val name: String,
    val score: Int,
    val grade: String,
    val asOf: String,
    val factors: List<CreditFactor>,
    val adjustments: List<CreditAdjustment>,
    val owner: Boolean
)
