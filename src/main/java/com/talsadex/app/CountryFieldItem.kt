package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Longer input is cut to its first two characters, so "usa" becomes "US".
 */
@Composable
internal fun CountryFieldItem(country: MutableState<String>) {
    // Keeps at most a two-letter upper-case ISO code
    CostField("Incident country (ISO code)", country.value) { country.value = it.uppercase().take(2) }
}
