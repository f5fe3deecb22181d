/*
 * Binds the caller's future state to a CostField labelled for future commitments, so each edit
 * replaces the stored text.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.FutureCommitmentsField(future: MutableState<String>) {
    CostField(
        "Future commitments (or 'None')",
        future.value,
        { future.value = it },
        3
    )
}
