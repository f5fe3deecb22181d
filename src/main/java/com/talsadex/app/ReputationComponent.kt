/*
 * Holds one weighted part of a reputation breakdown: its score, weight, earned and maximum
 * contribution, and a note.
 */
package com.talsadex.app

data class ReputationComponent(
    val name: String,
    val rawScore: Int,
    val weight: Int,
    val contribution: Double,
    val maxContribution: Int,
    val note: String
)
