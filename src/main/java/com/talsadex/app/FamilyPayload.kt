/*
 * Bundles the owner age, grandchildren flag, dependant and candidate lists, and optional
 * contribution JSON.
 */
package com.talsadex.app

import org.json.JSONObject

data class FamilyPayload(
  val ownerAge: Int?,
  val grandchildrenUnlocked: Boolean,
  val dependants: List<FamilyDependant>,
  val candidates: List<FamilyCandidate>,
  val contribution: JSONObject?,
)
