/*
 * Holds a policy's minimum capital and runway for a business class and permit type.
 */
package com.talsadex.app

data class CitizenBusinessPolicy(
    val id: String,
    val businessClass: String,
    val permitType: String,
    val minimumCapital: Double,
    val runwayMonths: Double,
    val formula: String,
    val specialists: String
)
