/*
 * One Around feed entry; coordinates are nullable for entries without a position, and businessId
 * and isDemo have defaults.
 */
package com.talsadex.app

data class HomeAroundItem(val id: String, val type: String, val title: String, val summary: String, val category: String, val locationLabel: String, val latitude: Double?, val longitude: Double?, val startsAt: String, val endsAt: String, val priority: String, val sourceSurface: String, val businessId: String = "", val isDemo: Boolean = false)
