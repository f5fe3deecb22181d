package com.talsadex.app

/**
 * Equality compares author, body and whenSent together.
 */
internal data class SosLine(
    val author: String,
    val body: String,
    val whenSent: String,
)
