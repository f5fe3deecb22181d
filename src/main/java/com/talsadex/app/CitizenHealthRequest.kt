/*
 * Holds one health request's facility, clinic, timing, state and resulting appointment id as
 * values.
 */
package com.talsadex.app

data class CitizenHealthRequest(
  val id: String,
  val type: String,
  val facilityId: String,
  val clinic: String,
  val preferredAt: String,
  val state: String,
  val reason: String,
  val note: String,
  val resultingAppointmentId: String,
)
