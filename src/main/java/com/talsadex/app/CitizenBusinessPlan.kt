/*
 * Holds one business plan: monthly revenue, expenses and profit, required capital, runway, and
 * text descriptors.
 */
package com.talsadex.app

data class CitizenBusinessPlan(
    val id: String,
    val name: String,
    val businessClass: String,
    val permitType: String,
    val currency: String,
    val monthlyRevenue: Double,
    val monthlyExpenses: Double,
    val monthlyProfit: Double,
    val requiredCapital: Double,
    val runwayMonths: Double,
    val capitalProfile: String
)
