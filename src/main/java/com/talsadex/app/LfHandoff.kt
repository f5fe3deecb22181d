/*
 * Immutable handoff record tied to a claim through claimId, storing cost as a Double beside a
 * separate currency string.
 */
package com.talsadex.app

data class LfHandoff(
    val id: String,
    val claimId: String,
    val method: String,
    val cost: Double,
    val currency: String,
    val payer: String,
    val last4: String,
    val state: String,
    val side: String,
    val itemName: String,
)
