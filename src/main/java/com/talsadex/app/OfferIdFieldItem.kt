/*
 * Binds offer-reference state to a CostField; submitCostReport clears it after a successful post.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OfferIdFieldItem(offerId: MutableState<String>) {
    CostField("Offering reference (optional)", offerId.value) { offerId.value = it }
}
