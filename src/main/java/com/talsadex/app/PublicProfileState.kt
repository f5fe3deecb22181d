/*
 * Holds a profile's account state, a badge defaulting to a fresh ProfileBadgeState, and an
 * optional live location.
 */
package com.talsadex.app

data class PublicProfileState(
    val accountState: String,
    val badge: ProfileBadgeState = ProfileBadgeState(),
    val liveLocation: PublicLiveLocation?
)
