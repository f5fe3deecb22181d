/*
 * Binds one chosen CitizenPublicEvent and the permit form's field states into a no-argument
 * callback, so a list row can pass it straight to a click handler. Invoking it forwards the event
 * and the same state objects to CitizenPublicEventPermitScreenLoad. The class keeps no state of
 * its own beyond these references.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

class SelectPublicEventClick(
private val event: CitizenPublicEvent,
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
) : () -> Unit{
    /**
     * The states are shared references, not snapshots, so any value the load sets on them is seen
     * at once by the form that owns them. Each click repeats the load for the same event.
     */
    override fun invoke() = CitizenPublicEventPermitScreenLoad(
        event = event,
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
        duties = duties
    )
}
