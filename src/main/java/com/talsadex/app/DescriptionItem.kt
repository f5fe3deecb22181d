/*
 * Renders a labelled text field bound to the description state; each edit writes back into it.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DescriptionItem(description: MutableState<String>) {
    CostField("What is provided", description.value, { description.value = it }, 3)
}
