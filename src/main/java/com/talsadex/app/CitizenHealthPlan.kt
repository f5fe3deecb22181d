/*
 * Immutable plan record; premium, deductible and coinsurance are nullable Doubles, so callers must
 * handle null.
 */
package com.talsadex.app

data class CitizenHealthPlan(
  val id: String,
  val name: String,
  val insurerName: String,
  val insurerType: String,
  val premium: Double?,
  val currency: String,
  val deductible: Double?,
  val coinsurance: Double?,
)
