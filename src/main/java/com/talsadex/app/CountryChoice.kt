package com.talsadex.app

/**
 * A country's ISO code and its display name, kept together as one value.
 */
data class CountryChoice(
    val code: String,
    val name: String
)
