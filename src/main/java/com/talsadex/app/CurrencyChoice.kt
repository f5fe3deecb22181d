/*
 * Holds a currency's code, display name and symbol.
 */
package com.talsadex.app

data class CurrencyChoice(
    val code: String,
    val name: String,
    val symbol: String
)
