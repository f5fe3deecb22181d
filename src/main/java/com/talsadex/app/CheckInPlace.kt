/*
 * Checks in at an existing place using a fresh GPS fix, then sets a message and calls onRefresh.
 * Any caught exception only sets error, and working is cleared afterwards.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException

internal suspend fun checkInPlace(
    context: Context,
    place: CitizenPlace,
    onRefresh: () -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>
) {
    working.value = true
    error.value = ""
    message.value = ""
    try {
        val location = context.citizenFreshLocation() ?: throw IOException("Current GPS unavailable")
        // Only accuracy is checked here, not the fix's age; any fix worse than 150 m fails.
        if (location.accuracy > 150f) throw IOException("GPS accuracy too low")
        CitizenPlaceApi.checkIn(location, place)
        message.value = "Checked in at ${place.name}"
        onRefresh()
    } catch (exception: Exception) {
        error.value = exception.message.orEmpty()
    }
    working.value = false
}
