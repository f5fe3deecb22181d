/*
 * Carries a post-publishing quote: price and currency, requirement checks, balance shortfall and
 * whether publishing is allowed.
 */
package com.talsadex.app

data class PostQuote(
    val postType: String,
    val suggestedType: String,
    val tier: String,
    val amount: Double,
    val currency: String,
    val requirements: List<String>,
    val requirementsMet: Boolean,
    val balanceAvailable: Double,
    val shortfall: Double,
    val canPublish: Boolean,
)
