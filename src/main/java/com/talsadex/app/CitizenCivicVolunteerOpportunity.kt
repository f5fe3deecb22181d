/*
 * Carries one volunteer opportunity as immutable values; nothing is derived or checked here, so
 * availableSlots is kept as given, not computed from capacity and joinedCount.
 */
package com.talsadex.app

/**
 * Only expectedHours, capacity, availableSlots and pointsAwarded can be null.
 */
data class CitizenCivicVolunteerOpportunity(
    val id: String,
    val title: String,
    val description: String,
    val organizer: String,
    val location: String,
    val pointsMode: String,
    val pointsValue: Int,
    val expectedHours: Double?,
    val expectedPoints: Int,
    val awardLabel: String,
    val capacity: Int?,
    val joinedCount: Int,
    val availableSlots: Int?,
    val requirements: String,
    val verificationRule: String,
    val startsAt: String,
    val endsAt: String,
    val joinDeadline: String,
    val status: String,
    val registrationId: String,
    val registrationStatus: String,
    val pointsAwarded: Int?
)
