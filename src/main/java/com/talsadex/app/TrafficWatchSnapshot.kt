/*
 * Immutable traffic view of cells, roads, refresh time and note, all defaulting to empty.
 */
package com.talsadex.app

data class TrafficWatchSnapshot(
  val cells: List<TrafficWatchCell> = emptyList(),
  val refreshedAt: String = "",
  val note: String = "",
  val roads: List<TrafficWatchRoad> = emptyList(),
)
