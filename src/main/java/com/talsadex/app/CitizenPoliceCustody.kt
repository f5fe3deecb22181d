/*
 * Immutable record of one custody case: string fields plus an ordered list of custody events.
 */
package com.talsadex.app

data class CitizenPoliceCustody(
    val id: String,
    val caseId: String,
    val state: String,
    val authority: String,
    val allegedOffenses: String,
    val facility: String,
    val deadline: String,
    val counselRequestedAt: String,
    val timeline: List<CitizenCustodyEvent>
)
