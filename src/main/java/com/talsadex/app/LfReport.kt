/*
 * Immutable record of a single report: item details, location, event time and status are plain
 * strings, and only rewardAmount is numeric, paired with its currency string.
 */
package com.talsadex.app

data class LfReport(
    val id: String,
    val caseId: String,
    val type: String,
    val itemName: String,
    val category: String,
    val brand: String,
    val model: String,
    val color: String,
    val description: String,
    val location: String,
    val eventAt: String,
    val custodian: String,
    val petState: String,
    val sensitiveType: String,
    val returnRequirement: String,
    val rewardAmount: Double,
    val rewardCurrency: String,
    val status: String
)
