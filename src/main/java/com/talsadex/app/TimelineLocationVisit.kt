/*
 * Immutable record of one place visit in a session, keeping place details, role, times and state
 * as strings.
 */
package com.talsadex.app

/**
 * Coordinates may be null, and the last three fields have defaults, so callers may omit them.
 */
data class TimelineLocationVisit(
    val sessionId: String,
    val name: String,
    val businessName: String,
    val address: String,
    val category: String,
    val latitude: Double?,
    val longitude: Double?,
    val role: String,
    val checkedInAt: String,
    val checkedOutAt: String,
    val state: String,
    val allowanceEnd: String,
    val source: String = "",
    val endLatitude: Double? = null,
    val endLongitude: Double? = null
)
