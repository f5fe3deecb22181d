/*
 * Renders a text field for the total cost string; the setter stores each edit into the state
 * unchanged.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.TotalItem(total: MutableState<String>) {
    CostField("Total resource cost", total.value, { total.value = it })
}
