/*
 * Holds a profile badge's type code and display label, defaulting to unverified.
 */
package com.talsadex.app

data class ProfileBadgeState(val type: String = "UNVERIFIED", val label: String = "Unverified")
