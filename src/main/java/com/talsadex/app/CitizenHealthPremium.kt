/*
 * Immutable premium record; amount may be null, and the dates stay unparsed strings.
 */
package com.talsadex.app

data class CitizenHealthPremium(
    val id: String,
    val periodStart: String,
    val periodEnd: String,
    val amount: Double?,
    val currency: String,
    val status: String,
    val dueAt: String,
)
