/*
 * Immutable yearly civic-duty record: target and credited counts, per-category counts, punctuality
 * deduction, shortfall, and payment and status strings.
 */
package com.talsadex.app

data class CitizenCivicDuty(
  val year: Int,
  val target: Int,
  val credited: Int,
  val digital: Int,
  val courses: Int,
  val deliberative: Int,
  val serviceDuty: Int,
  val other: Int,
  val punctualityDeducted: Int,
  val shortfall: Int,
  val paymentState: String,
  val status: String,
)
