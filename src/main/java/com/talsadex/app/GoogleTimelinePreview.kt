/*
 * Result of one timeline import: source name, unique rows, per-type counts and truncation flag.
 */
package com.talsadex.app

data class GoogleTimelinePreview(
    val filename: String,
    val rows: List<GoogleTimelineEntry>,
    val visits: Int,
    val journeys: Int,
    val truncated: Boolean,
)
