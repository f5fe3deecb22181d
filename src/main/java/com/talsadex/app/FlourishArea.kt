/*
 * Module-internal record grouping one area's text fields and a URL.
 */
package com.talsadex.app

internal data class FlourishArea(
    val id: String,
    val title: String,
    val upcoming: String,
    val preparation: String,
    val service: String,
    val url: String
)
