/*
 * Renders one country menu entry as name, code and currency, dot-separated.
 */
package com.talsadex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CountryMenuLabel(entry: ReportCountry) {
    Text("${entry.name} · ${entry.code} · ${entry.currency}")
}
