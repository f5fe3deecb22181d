/*
 * Holds passion, talent, purpose and livelihood scores for one calling, plus an overall fitScore
 * and fitState.
 */
package com.talsadex.app

data class CitizenCallingFit(
    val familyName: String,
    val callingLabel: String,
    val passionScore: Double,
    val talentScore: Double,
    val purposeScore: Double,
    val livelihoodScore: Double,
    val fitScore: Double,
    val fitState: String,
    val evidenceSummary: String,
)
