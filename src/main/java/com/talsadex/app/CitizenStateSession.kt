package com.talsadex.app

/**
 * The token and project a CitizenStateApi request goes out with; projectId is null when the
 * account names none.
 */
data class CitizenStateSession(
    val token: String,
    val projectId: String? = null
)
