/*
 * Immutable health appointment record linking a case and a facility, with scheduledAt and state
 * held as plain strings.
 */
package com.talsadex.app

data class CitizenHealthAppointment(
    val id: String,
    val caseId: String,
    val facilityId: String,
    val facilityName: String,
    val clinic: String,
    val type: String,
    val scheduledAt: String,
    val state: String,
    val reason: String,
)
