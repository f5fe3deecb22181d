/*
 * Immutable value record of one visit session, holding times both as strings and as nullable Long
 * millisecond values, with no logic.
 */
package com.talsadex.app

data class EstablishmentVisitSession(
    val sessionId: String,
    val locationId: String,
    val establishmentName: String,
    val businessName: String,
    val role: String,
    val timerActive: Boolean,
    val entryAt: String,
    val allowanceEnd: String,
    val state: String,
    val warningAtMs: Long?,
    val allowanceEndMs: Long?,
    val graceEndMs: Long?,
    val warningMinutes: Int
)
