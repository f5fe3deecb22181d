/*
 * Holds one public event as immutable values: its identifiers, schedule, attendance, plans and
 * duties, and its neutrality and permit states with their reasons.
 */
package com.talsadex.app

/**
 * Equality and copy cover every field, and times and states are kept as plain strings.
 */
data class CitizenPublicEvent(
    val eventId: String,
    val caseId: String,
    val eventType: String,
    val themeClass: String,
    val title: String,
    val organizer: String,
    val location: String,
    val route: String,
    val startsAt: String,
    val endsAt: String,
    val expectedAttendance: Int,
    val noisePlan: String,
    val sanitationPlan: String,
    val emergencyAccessPlan: String,
    val safetyPlan: String,
    val organizerDuties: String,
    val neutralityState: String,
    val permitState: String,
    val decisionReason: String,
    val objectiveFindings: String,
    val comparableEventBasis: String
)
