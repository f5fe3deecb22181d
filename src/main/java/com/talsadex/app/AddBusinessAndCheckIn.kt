/*
 * Creates a new place from the trimmed name, address and category fields at the device's fresh GPS
 * fix, checks in there, then resets the form and refreshes. The working, error and message states
 * are cleared first. A caught exception puts its message in error. The working flag is cleared
 * after success or after a caught exception.
 */
package com.talsadex.app

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

internal suspend fun addBusinessAndCheckIn(
    context: Context,
    onRefresh: () -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    name: MutableState<String>,
    address: MutableState<String>,
    category: MutableState<String>,
    adding: MutableState<Boolean>,
    gpsEnabled: Boolean,
    scope: CoroutineScope,
    granted: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    gps: MutableState<Location?>,
    places: MutableState<List<CitizenPlace>>
) {
    working.value = true
    error.value = ""
    message.value = ""
    try {
        val location = context.citizenFreshLocation() ?: throw IOException("Current GPS unavailable")
        // Rejects a fix whose accuracy radius exceeds 150 metres or which is older than 90
        // seconds; a fix taken 100 s ago fails even at 10 m accuracy.
        if (location.accuracy > 150f || System.currentTimeMillis() - location.time > 90000L) throw IOException("Accurate GPS is required")
        val place = CitizenPlaceApi.create(
            location,
            name.value.trim(),
            address.value.trim(),
            category.value.trim()
        )
        // The place already exists when checkIn runs, so if checkIn throws, the form keeps its
        // values and only error is set.
        CitizenPlaceApi.checkIn(location, place)
        message.value = "Added and checked in at ${place.name}"
        name.value = ""
        address.value = ""
        // The category returns to "BUSINESS" rather than to blank.
        category.value = "BUSINESS"
        adding.value = false
        // Hands the shared scanning, GPS and places state to citizenLocationCheckinPanelLocate.
        citizenLocationCheckinPanelLocate(
            gpsEnabled = gpsEnabled,
            scope = scope,
            granted = granted,
            context = context,
            scanning = scanning,
            error = error,
            message = message,
            gps = gps,
            places = places
        )
        onRefresh()
    } catch (exception: Exception) {
        // An exception without a message leaves error empty.
        error.value = exception.message.orEmpty()
    }
    working.value = false
}
