/*
 * Wraps booking as a five-string function value; each invoke launches a coroutine in scope that
 * runs bookAppointmentAndRefresh with the stored states and username.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BookAppointmentCallback(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val username: String,
    private val booking: MutableState<Boolean>,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : Function5<String, String, String, String, String, Unit> {
    /**
     * Arguments keep the facility, clinic, type, time, reason order that
     * HealthAppointmentDialogButton passes to onBook.
     */
    override fun invoke(facility: String, clinic: String, type: String, at: String, reason: String) {
        // invoke returns before the booking call finishes.
        scope.launch {
            bookAppointmentAndRefresh(loading, username, facility, clinic, type, at, reason, booking, reload, error)
        }
    }
}
