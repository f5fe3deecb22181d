/*
 * Binds evidence-link state to a CostField; submitCostReport clears it after a successful post.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EvidenceUrlFieldItem(evidenceUrl: MutableState<String>) {
    CostField("Evidence link (optional)", evidenceUrl.value) { evidenceUrl.value = it }
}
