/*
 * Renders a labelled text field bound to the beneficiaries state, where each edit replaces the
 * stored value.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.BeneficiariesItem(beneficiaries: MutableState<String>) {
    CostField("Others who benefit (or 'None')", beneficiaries.value, { beneficiaries.value = it }, 3)
}
