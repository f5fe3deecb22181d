/*
 * Immutable record of one comment's author details, text and timestamp string.
 */
package com.talsadex.app

data class FeedComment(
    val id: Long,
    val username: String,
    val name: String,
    val initials: String,
    val reputation: String,
    val body: String,
    val createdAt: String
)
