/*
 * Binds the caller's dataUse state to a CostField labelled for personal data use, so every edit
 * replaces the stored text.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.DataUseField(dataUse: MutableState<String>) {
    CostField(
        "Personal data use (or 'None')",
        dataUse.value,
        { dataUse.value = it },
        3
    )
}
