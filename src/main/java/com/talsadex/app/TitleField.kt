/*
 * Binds the caller's title state to a CostField for the offer title, passing no 3 unlike the
 * data-use and commitments fields.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.TitleField(title: MutableState<String>) {
    CostField(
        "Offer title (not 'free')",
        title.value,
        { title.value = it }
    )
}
