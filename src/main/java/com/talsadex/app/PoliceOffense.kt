package com.talsadex.app

/**
 * One offense of the police citizen-report catalogue (police_citizen_offenses): its id and title.
 */
data class PoliceOffense(val id: String, val title: String)
