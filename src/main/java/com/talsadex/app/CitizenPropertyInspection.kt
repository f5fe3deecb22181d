/*
 * Immutable twelve-String record compared by value; scheduled, completed, correctionDue and
 * nextDue are plain text, so no date checking happens here.
 */
package com.talsadex.app

data class CitizenPropertyInspection(
    val id: String,
    val caseId: String,
    val objectType: String,
    val objectId: String,
    val type: String,
    val state: String,
    val result: String,
    val findings: String,
    val scheduled: String,
    val completed: String,
    val correctionDue: String,
    val nextDue: String
)
