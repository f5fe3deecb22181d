/*
 * Holds one search hit's immutable values, fewer fields than SocialProfile; only age may be null,
 * and equality covers every field.
 */
package com.talsadex.app

data class SocialSearchResult(
    val username: String,
    val name: String,
    val reputation: String,
    val reputationScore: Double,
    val age: Int?,
    val occupation: String,
    val city: String,
    val originCountry: String,
    val photoUrl: String,
    val privateAccount: Boolean,
    val accountState: String,
    val badge: ProfileBadgeState,
)
