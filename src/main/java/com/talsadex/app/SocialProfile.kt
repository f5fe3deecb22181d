/*
 * Holds one user's profile as immutable values; as a data class, it compares, hashes and copies by
 * all of its fields.
 */
package com.talsadex.app

/**
 * Only age and liveLocation may be null, and the dates are kept as unparsed strings.
 */
data class SocialProfile(
    val username: String,
    val name: String,
    val reputation: String,
    val reputationScore: Double,
    val posts: Int,
    val sources: Int,
    val attestations: Int,
    val challenges: Int,
    val reportsReceived: Int,
    val accountStatus: String,
    val birthDate: String,
    val deathDate: String,
    val age: Int?,
    val occupation: String,
    val city: String,
    val originCountry: String,
    val photoUrl: String,
    val about: String,
    val photoCredit: String,
    val privateAccount: Boolean,
    val accountVisibility: String,
    val badge: ProfileBadgeState,
    val liveLocation: PublicLiveLocation?,
)
