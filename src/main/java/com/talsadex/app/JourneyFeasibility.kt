/*
 * Plain value holding a code, label and detail, compared by value.
 */
package com.talsadex.app

data class JourneyFeasibility(
    val code: String,
    val label: String,
    val detail: String,
)
