/*
 * Immutable claim record linking a match and its lost and found reports by string ID; state and
 * the other fields are free-form strings.
 */
package com.talsadex.app

data class LfClaim(
    val id: String,
    val matchId: String,
    val lostReportId: String,
    val foundReportId: String,
    val state: String,
    val reason: String,
    val side: String,
    val lostItem: String,
    val foundItem: String,
    val returnRequirement: String,
)
