/*
 * Fetches the profile, then the posts, in that order; either failure propagates to the caller.
 */
package com.talsadex.app

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.socialPublicProfileLoader(username: String): Pair<SocialProfile, List<FeedPost>> =
    SocialApi.profile(username) to SocialApi.profilePosts(username)
