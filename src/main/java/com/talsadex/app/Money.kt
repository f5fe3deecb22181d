/*
 * Prefixes the currency to a US-grouped two-decimal amount: 1234.5 → "X 1,234.50".
 */
package com.talsadex.app

import java.util.Locale

internal fun money(
    value: Double,
    currency: String,
): String =
    "$currency " + String.format(Locale.US, "%,.2f", value)
