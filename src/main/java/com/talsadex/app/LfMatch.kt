/*
 * Holds one pairing of a lost report with a found report, along with its score.
 */
package com.talsadex.app

/**
 * The lost and found fields mirror each other, and all of them are held as plain strings.
 */
data class LfMatch(
    val id: String,
    val lostReportId: String,
    val foundReportId: String,
    val score: Double,
    val status: String,
    val side: String,
    val lostItem: String,
    val lostCategory: String,
    val lostLocation: String,
    val lostAt: String,
    val foundItem: String,
    val foundCategory: String,
    val foundLocation: String,
    val foundAt: String,
    val sensitiveType: String,
    val returnRequirement: String,
    val reasons: List<String>
)
