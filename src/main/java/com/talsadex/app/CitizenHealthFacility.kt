/*
 * Immutable facility record; emergency is its only Boolean, and every other field is a String.
 */
package com.talsadex.app

data class CitizenHealthFacility(
  val id: String,
  val name: String,
  val type: String,
  val address: String,
  val emergency: Boolean,
  val traumaLevel: String,
)
