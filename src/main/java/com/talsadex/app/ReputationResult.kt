/*
 * Carries a computed reputation score with its grade, pass flag, standing and component breakdown.
 */
package com.talsadex.app

data class ReputationResult(
    val score: Double,
    val grade: String,
    val passing: Boolean,
    val standing: String,
    val components: List<ReputationComponent>
)
