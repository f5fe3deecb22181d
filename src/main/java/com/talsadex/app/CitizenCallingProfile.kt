package com.talsadex.app

/**
 * Nothing here ties primaryFamily or primaryCalling to an entry in fits.
 */
data class CitizenCallingProfile(
    val stage: String,
    val callingState: String,
    val primaryFamily: String,
    val primaryCalling: String,
    val confirmationAge: Int,
    val fits: List<CitizenCallingFit>,
)
