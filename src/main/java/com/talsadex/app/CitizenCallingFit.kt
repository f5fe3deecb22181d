package com.talsadex.app

/**
 * fit is stored as given, never derived here from the four scores.
 */
data class CitizenCallingFit(
    val family: String,
    val calling: String,
    val passion: Double,
    val talent: Double,
    val purpose: Double,
    val livelihood: Double,
    val fit: Double,
    val state: String,
    val evidence: String,
)
