/*
 * Ends a visit by its sessionId with no location check, then sets a message and calls onRefresh. A
 * caught exception's message goes to error instead, and working is cleared afterwards.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun checkOutVisit(
    visit: TimelineLocationVisit,
    onRefresh: () -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>
) {
    working.value = true
    error.value = ""
    message.value = ""
    try {
        CitizenPlaceApi.checkOut(visit.sessionId)
        message.value = "Checked out"
        onRefresh()
    } catch (exception: Exception) {
        error.value = exception.message.orEmpty()
    }
    working.value = false
}
