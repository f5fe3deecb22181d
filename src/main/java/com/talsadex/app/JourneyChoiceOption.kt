package com.talsadex.app

/**
 * One option of a milestone choice group; key is what the journey service stores as the selection.
 */
data class JourneyChoiceOption(
    val key: String,
    val label: String,
)
