/*
 * Immutable record of one feed post with its author, content, claim status and tallies; being a
 * data class, it supplies equality, hashing and copy for updates.
 */
package com.talsadex.app

data class FeedPost(
    val id: Long,
    val username: String,
    val name: String,
    val initials: String,
    val reportAllowed: Boolean,
    val reputation: String,
    val reputationScore: Double,
    val body: String,
    val imageUrl: String?,
    val location: String?,
    val createdEpoch: Long,
    val comments: Int,
    val postType: String,
    val realityStatus: String,
    val claimType: String,
    val evidenceStatus: String,
    val sourceLabel: String?,
    val eventEpoch: Long?,
    val sourceCount: Int,
    val attestationCount: Int,
    val challengeCount: Int,
    val supportWeight: Double,
    val challengeWeight: Double,
    val viewerAttested: Boolean,
    val viewerChallenged: Boolean,
)
