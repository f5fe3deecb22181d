/*
 * Immutable installment record tied to a claim through claimId; amounts are Doubles and months is
 * an Int.
 */
package com.talsadex.app

data class CitizenHealthInstallment(
  val id: String,
  val claimId: String,
  val principal: Double,
  val balance: Double,
  val months: Int,
  val monthly: Double,
  val currency: String,
  val nextDue: String,
  val status: String,
)
