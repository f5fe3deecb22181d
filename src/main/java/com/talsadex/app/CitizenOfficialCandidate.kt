/*
 * Immutable candidate record bundling profile, contribution, compatibility and ranking fields.
 */
package com.talsadex.app

/**
 * citizenRank and reciprocalRank are nullable, unlike stateRank; photoUrl may be omitted.
 */
data class CitizenOfficialCandidate(
    val id: String,
    val name: String,
    val profileSlug: String,
    val age: Int,
    val location: String,
    val occupation: String,
    val contributionMode: String,
    val contributionSummary: String,
    val compatibility: Double,
    val stateRank: Int,
    val citizenRank: Int?,
    val reciprocalRank: Int?,
    val state: String,
    val photoUrl: String = ""
)
