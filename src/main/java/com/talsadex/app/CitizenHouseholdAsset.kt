/*
 * Holds one household asset's title, class, share and currency as values.
 */
package com.talsadex.app

data class CitizenHouseholdAsset(
  val id: String,
  val title: String,
  val assetClass: String,
  val share: Double,
  val currency: String,
)
