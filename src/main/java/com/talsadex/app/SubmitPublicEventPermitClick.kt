/*
 * Gathers the username, a coroutine scope and every permit-form state into a no-argument click
 * handler for the submit button. Invoking it hands all of them unchanged to
 * onSubmitPublicEventPermit. The class does no work itself and holds nothing beyond these
 * references.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SubmitPublicEventPermitClick(
private val username: String,
private val scope: CoroutineScope,
private val editingCase: MutableState<String?>,
private val eventType: MutableState<String>,
private val themeClass: MutableState<String>,
private val title: MutableState<String>,
private val organizer: MutableState<String>,
private val location: MutableState<String>,
private val route: MutableState<String>,
private val startsAt: MutableState<String>,
private val endsAt: MutableState<String>,
private val attendance: MutableState<String>,
private val noise: MutableState<String>,
private val sanitation: MutableState<String>,
private val emergency: MutableState<String>,
private val safety: MutableState<String>,
private val duties: MutableState<String>,
private val message: MutableState<String?>,
private val existing: MutableState<List<CitizenPublicEvent>>,
private val error: MutableState<String?>,
private val onAction: (String) -> Unit,
private val busy: MutableState<Boolean>,
) : () -> Unit{
    /**
     * The MutableState objects are passed by reference, so whatever onSubmitPublicEventPermit
     * writes to message, error, busy, existing or editingCase appears in the form that created
     * them. This invoke is not a suspend function, so a suspending save such as
     * submitCitizenPublicEvent cannot be called here directly and would need the held scope to
     * run.
     */
    override fun invoke() = onSubmitPublicEventPermit(
        username = username,
        scope = scope,
        editingCase = editingCase,
        eventType = eventType,
        themeClass = themeClass,
        title = title,
        organizer = organizer,
        location = location,
        route = route,
        startsAt = startsAt,
        endsAt = endsAt,
        attendance = attendance,
        noise = noise,
        sanitation = sanitation,
        emergency = emergency,
        safety = safety,
        duties = duties,
        message = message,
        existing = existing,
        error = error,
        onAction = onAction,
        busy = busy
    )
}
