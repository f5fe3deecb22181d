package com.talsadex.app

/** A profile's evidence counts from the social ledger; lastPostAt is "" when the profile never posted. */
data class ProfileEvidenceStats(
    val posts: Int,
    val sources: Int,
    val attestations: Int,
    val challenges: Int,
    val reportsReceived: Int,
    val lastPostAt: String,
)
