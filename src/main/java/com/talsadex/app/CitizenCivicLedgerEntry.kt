/*
 * Immutable ledger entry holding points, type, category, catalog and source references, a note,
 * and an occurredAt string.
 */
package com.talsadex.app

data class CitizenCivicLedgerEntry(
  val id: String,
  val type: String,
  val points: Int,
  val category: String,
  val catalogId: String,
  val sourceType: String,
  val sourceId: String,
  val note: String,
  val occurredAt: String,
)
