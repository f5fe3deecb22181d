/*
 * Binds provider state to a CostField; its value is sent as provider_name in the report.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ProviderFieldItem(provider: MutableState<String>) {
    CostField("Provider / person", provider.value) { provider.value = it }
}
