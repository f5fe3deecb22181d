/*
 * A no-argument callback that fills three shared form states from one asset: its title as the
 * label, REVIEW_EQUITY as the type and a preset outcome text.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

class CitizenManageAssetsReviewAction(
    private val asset: CitizenHouseholdAsset,
    private val label: MutableState<String>,
    private val type: MutableState<String>,
    private val outcome: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        label.value = asset.title
        type.value = "REVIEW_EQUITY"
        outcome.value = "Review my recorded ownership interest."
    }
}
