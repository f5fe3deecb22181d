/*
 * Immutable step record holding an ordinal, title, owner domain and completion flag, compared by
 * value.
 */
package com.talsadex.app

data class JourneyStep(
    val ordinal: Int,
    val title: String,
    val ownerDomain: String,
    val complete: Boolean,
)
