package com.talsadex.app

/**
 * The account's TALSADEX Face ID credential; capturedAt stays an unparsed string.
 */
data class TalsadexFaceIdStatus(
    val enrolled: Boolean,
    val verificationState: String,
    val capturedAt: String
)
