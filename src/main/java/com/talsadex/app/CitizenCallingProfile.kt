package com.talsadex.app

/**
 * Nothing here ties primaryFamilyName or primaryCallingLabel to an entry in fits.
 */
data class CitizenCallingProfile(
    val stage: String,
    val callingState: String,
    val primaryFamilyName: String,
    val primaryCallingLabel: String,
    val confirmationAge: Int,
    val fits: List<CitizenCallingFit>,
)
