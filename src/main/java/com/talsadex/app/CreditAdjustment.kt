package com.talsadex.app

/**
 * Holds a points change with action, outcome, and date and expiry strings.
 */
data class CreditAdjustment(val points: Int, val action: String, val outcome: String, val date: String, val expires: String)
