package com.talsadex.app

/**
 * File-private; equality compares author, body and whenSent together.
 */
private data class SosLine(
    val author: String,
    val body: String,
    val whenSent: String,
)
