/*
 * A plain holder of nine string fields describing an act, from id to review.
 */
package com.talsadex.app

internal data class ActLink(
    val id: String,
    val title: String,
    val agency: String,
    val domain: String,
    val surface: String,
    val trigger: String,
    val inputs: String,
    val evidence: String,
    val review: String
)
