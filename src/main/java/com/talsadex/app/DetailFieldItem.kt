/*
 * Binds detail state to a CostField with minLines 4; it is sent as evidence_description and
 * cleared on success.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DetailFieldItem(detail: MutableState<String>) {
    CostField("What was offered, said, or accepted?", detail.value, { detail.value = it }, minLines = 4)
}
