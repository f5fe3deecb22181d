/*
 * Immutable earning rule giving points per unit for a category, with evidence and frequency rules
 * and an optional period cap.
 */
package com.talsadex.app

data class CitizenCivicEarnRule(
  val id: String,
  val name: String,
  val category: String,
  val pointsPerUnit: Int,
  val unitLabel: String,
  val evidenceRule: String,
  val frequencyRule: String,
  val periodCap: Int?,
  val capPeriod: String,
)
