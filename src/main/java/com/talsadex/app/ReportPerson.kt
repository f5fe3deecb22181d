/*
 * Immutable profile of a person carrying a reputation grade, a numeric score and a
 * streamer-protection flag.
 */
package com.talsadex.app

/**
 * Only the first six fields are required; the last five have defaults, so callers may omit them,
 * and imageUrl, alive, kind and residencyStatus default to null.
 */
data class ReportPerson(
    val personId: String,
    val username: String,
    val name: String,
    val reputationGrade: String,
    val reputationScore: Int,
    val streamerProtected: Boolean,
    val accountId: String = "",
    val imageUrl: String? = null,
    val alive: Boolean? = null,
    val kind: String? = null,
    val residencyStatus: String? = null,
)
