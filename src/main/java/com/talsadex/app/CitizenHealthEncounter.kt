/*
 * Immutable encounter record whose fields, admittedAt and dischargedAt included, are all non-null
 * Strings compared by value.
 */
package com.talsadex.app

data class CitizenHealthEncounter(
  val id: String,
  val caseId: String,
  val facilityName: String,
  val type: String,
  val triage: String,
  val state: String,
  val location: String,
  val admittedAt: String,
  val dischargedAt: String,
  val disposition: String,
)
