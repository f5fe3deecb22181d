/*
 * Binds location state to a CostField; unlike the offer reference, it persists after submission.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LocationFieldItem(location: MutableState<String>) {
    CostField("Where it happened", location.value, { location.value = it })
}
