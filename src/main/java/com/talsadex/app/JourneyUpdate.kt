package com.talsadex.app

/** One entry of a milestone's timeline: what happened, a line about it and an emoji icon. */
data class JourneyUpdate(
    val title: String,
    val body: String,
    val icon: String,
)
