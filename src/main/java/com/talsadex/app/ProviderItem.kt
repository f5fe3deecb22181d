/*
 * Renders a single text field for the provider name, writing each edit back into its state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.ProviderItem(provider: MutableState<String>) {
    CostField("Provider", provider.value, { provider.value = it })
}
