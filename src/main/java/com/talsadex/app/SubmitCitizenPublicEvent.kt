/*
 * Makes one CitizenStateApi.savePublicEvent call with the current field values, then writes the
 * result back into the screen's state. On success the returned case ID becomes the editing case,
 * and the existing list is refreshed. busy is reset whichever way the call ends.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Saves the permit form and reports the outcome through the form's state.
suspend fun submitCitizenPublicEvent(
    scope: CoroutineScope,
    username: String,
    editingCase: MutableState<String?>,
    eventType: MutableState<String>,
    themeClass: MutableState<String>,
    title: MutableState<String>,
    organizer: MutableState<String>,
    location: MutableState<String>,
    route: MutableState<String>,
    startsAt: MutableState<String>,
    endsAt: MutableState<String>,
    attendance: MutableState<String>,
    noise: MutableState<String>,
    sanitation: MutableState<String>,
    emergency: MutableState<String>,
    safety: MutableState<String>,
    duties: MutableState<String>,
    onAction: (String) -> Unit,
    message: MutableState<String?>,
    existing: MutableState<List<CitizenPublicEvent>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching{
        // Attendance text that is blank or not numeric is sent as 0 rather than rejected; for
        // example, "12a" is sent as 0.
        CitizenStateApi.savePublicEvent(
            username,
            editingCase.value,
            eventType.value,
            themeClass.value,
            title.value,
            organizer.value,
            location.value,
            route.value,
            startsAt.value,
            endsAt.value,
            attendance.value.toIntOrNull() ?: 0,
            noise.value,
            sanitation.value,
            emergency.value,
            safety.value,
            duties.value
        )
    }.onSuccess{ permit ->
        message.value = "Submitted · Case_ID " + permit.first
        // With the case ID stored, a later submit sends this ID, and the button switches to the
        // revised-application label.
        editingCase.value = permit.first
        onAction("Public-event permit submitted")
        refresh(username, scope, existing)
    }.onFailure{ error.value = it.message }

    // This sits outside both branches so the form is released after a failure too.
    busy.value = false
}
