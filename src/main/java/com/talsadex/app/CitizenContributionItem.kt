/*
 * Holds one contribution entry; amount and weekly hours default to zero, currency to PHP.
 */
package com.talsadex.app

data class CitizenContributionItem(
    val id: String,
    val type: String,
    val label: String,
    val detail: String,
    val amount: Double = 0.0,
    val currency: String = "PHP",
    val hoursPerWeek: Double = 0.0,
)
