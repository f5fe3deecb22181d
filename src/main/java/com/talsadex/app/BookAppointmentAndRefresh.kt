/*
 * Books a health appointment through CitizenStateApi and, on success, clears the booking flag and
 * calls refresh with reload.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun bookAppointmentAndRefresh(
    loading: MutableState<Boolean>,
    username: String,
    facility: String,
    clinic: String,
    type: String,
    at: String,
    reason: String,
    booking: MutableState<Boolean>,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching {
        CitizenStateApi.bookHealthAppointment(username, facility, clinic, type, at, reason)
    }.onSuccess {
        // This runs only on success, so a failed booking leaves booking true.
        booking.value = false
        refresh(reload)
    }.onFailure {
        error.value = it.message
    }
    // runCatching keeps the failure from propagating, so loading is cleared after either outcome.
    loading.value = false
}
