/*
 * Holds one candidate row parsed from the family service reply, with age null when none was sent.
 */
package com.talsadex.app

data class FamilyCandidate(
  val id: String,
  val scope: String,
  val candidateType: String,
  val name: String,
  val birthDate: String,
  val age: Int?,
  val jurisdiction: String,
  val profileSlug: String,
  val supportAmount: Double,
  val currency: String,
  val state: String,
)
