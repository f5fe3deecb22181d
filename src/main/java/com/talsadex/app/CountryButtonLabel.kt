/*
 * Renders country button text that depends on whether a code is set.
 */
package com.talsadex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CountryButtonLabel(countryCode: MutableState<String>) {
    // Whitespace-only codes count as unset.
    Text(if (countryCode.value.isBlank()) "Choose incident country" else "Change incident country")
}
