/*
 * Groups two lists of debt follow entries: those followed and followers.
 */
package com.talsadex.app

data class DebtFollowDirectory(
    val following: List<DebtFollowEntry>,
    val followers: List<DebtFollowEntry>
)
