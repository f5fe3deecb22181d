/*
 * Groups six integer counts of residences, ownership, tenancies and open items into one immutable
 * value.
 */
package com.talsadex.app

/**
 * Every field defaults to zero, so a call with no arguments gives an empty summary.
 */
data class CitizenPropertySummary(
    val residenceCount: Int = 0,
    val ownedCount: Int = 0,
    val tenancyCount: Int = 0,
    val openApplications: Int = 0,
    val openRepairs: Int = 0,
    val openCompliance: Int = 0
)
