/*
 * Describes a reward: id, name, description, domain, Int price, and refund and fulfillment rules.
 */
package com.talsadex.app

data class CitizenCivicReward(
    val id: String,
    val name: String,
    val description: String,
    val domain: String,
    val price: Int,
    val refundRule: String,
    val fulfillmentRule: String
)
