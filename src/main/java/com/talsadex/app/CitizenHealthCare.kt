/*
 * Renders the citizen Health screen in Compose: it loads one clinical health record for the
 * signed-in user, keeps it in remembered state and shows it under eight filter-chip tabs, two of
 * which hand off to separate screens. A LaunchedEffect keyed on the username and a refresh counter
 * performs the load, so incrementing the counter through refresh reloads the record. The
 * appointment commands and the booking callback are handed the same loading, counter and error
 * holders that drive the progress bar, the error line and that reload. The remaining private
 * composables render cards, pills, stats and empty placeholders from the data they are given and
 * hold no state of their own, apart from the booking dialog's form fields.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared palette for this screen: healthInk for primary text and icons, healthMuted for secondary
 * text (internal, so other files in the module can use it too), and healthLine for card borders.
 */
private val healthInk = Color(0xFF101828)
internal val healthMuted = Color(0xFF667085)
private val healthLine = Color(0xFFE3E8EF)

/**
 * onAction is only forwarded to the Coverage tab. The username is read again on every
 * recomposition. When it is blank, the screen shows a sign-in prompt and the load effect returns
 * without fetching anything.
 */
@Composable
fun CitizenHealthScreen(onAction: (String) -> Unit) {
    val username = CitizenAccountSession.currentUsername()
    val scope = rememberCoroutineScope()
    // data stays null until the first successful load. A later failed load leaves the previous
    // record in place and only sets error, so older data stays visible with the error text above
    // it.
    var data by remember { mutableStateOf<CitizenClinicalHealthData?>(null) }
    // errorState and isLoadingState are kept as holder objects, not only as delegated vars,
    // because command and BookAppointmentCallback take the holders themselves and can write into
    // them from coroutines.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    // refreshCount is only an effect key and is never displayed. Each increment (0 → 1 → 2 …)
    // restarts the LaunchedEffect below, and that is what reloads the record.
    val refreshCountState = remember { mutableIntStateOf(0) }
    val refreshCount by refreshCountState
    // selectedTab holds one of the chip labels. Any tab without its own branch below falls through
    // to the overview, including "Overview" itself.
    var selectedTab by remember { mutableStateOf("Overview") }
    val showAppointmentDialogState = remember { mutableStateOf(false) }
    var showAppointmentDialog by showAppointmentDialogState

    // Compose cancels a running load before restarting the effect with a new username or counter.
    // The CancellationException is rethrown so that a cancelled load is not shown as an error
    // message.
    LaunchedEffect(username, refreshCount) {
        if (username.isBlank()) return@LaunchedEffect
        isLoading = true
        // A successful load clears error, so a good reload removes a message left by an earlier
        // failure.
        runCatching { CitizenStateApi.healthCare(username) }
            .onSuccess { data = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        isLoading = false
    }

    // Runs one appointment command and reloads the health record through the refresh counter.
    fun command(action: suspend (MutableState<Boolean>, String, String, MutableIntState, MutableState<String?>) -> Unit): (String) -> Unit =
        { id -> scope.launch { action(isLoadingState, username, id, refreshCountState, errorState) } }

    // The early return comes after the effect has been registered, so the effect's own blank check
    // is what prevents a fetch. The return itself keeps the tabs and the dialog from rendering.
    if (username.isBlank()) { Text("Sign in to your Civora Citizen account to view Health.", color = healthMuted); return }
    // The dialog needs the loaded record for its facility list, so it is composed only while data
    // is non-null and the flag is set.
    if (showAppointmentDialog && data != null) {
        // The dialog closes only after the booking succeeds; on failure it stays open and the
        // error shows behind it.
        HealthAppointmentDialog(data!!.facilities, { showAppointmentDialog = false }, BookAppointmentCallback(scope, isLoadingState, username, showAppointmentDialogState, refreshCountState, errorState))
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Health", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = healthInk); Text("Care, appointments, results, medicines, referrals and coverage.", fontSize = 12.sp, color = healthMuted) }
            // The refresh button only increments the counter; the reload itself happens in the
            // LaunchedEffect.
            IconButton(onClick = { refresh(refreshCountState) }) { Icon(ImageVector.vectorResource(R.drawable.ic_tab_data), contentDescription = "Refresh", tint = healthInk) }
        }
        Spacer(Modifier.height(12.dp))
        // Horizontal scrolling lets all eight chips stay on one row on narrow screens.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("Overview", "Hospitals", "Appointments", "Care", "Results", "Medicines", "Referrals", "Coverage").forEach { item ->
                FilterChip(selected = selectedTab == item, onClick = { selectedTab = item }, label = { Text(item, fontSize = 11.sp) })
            }
        }
        Spacer(Modifier.height(12.dp))
        // The progress bar and the error line sit above every tab, including Hospitals and
        // Coverage, which do not use this record.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Hospitals and Coverage render their own screens. Every other tab depends on the loaded
        // data.
        when (selectedTab) {
            "Hospitals" -> CitizenHospitalChooser(username)
            "Coverage" -> CitizenHealthInsuranceScreen(onAction)
            else -> {
                val current = data
                when {
                    // While the first load is running and data is still null, neither branch
                    // matches, so only the progress bar shows. If that load fails, isLoading turns
                    // false with data still null, and this placeholder appears under the error
                    // text.
                    current == null && !isLoading -> Text("No Health record is available yet.", color = healthMuted)
                    current != null -> when (selectedTab) {
                        "Results" -> HealthResults(current)
                        "Medicines" -> HealthMedicines(current)
                        "Care" -> HealthCareList(current)
                        "Referrals" -> HealthReferrals(current)
                        "Appointments" -> HealthAppointments(current, isLoading, { showAppointmentDialog = true }, command(::withdrawHealthRequestAndRefresh), command(::reportHealthArrivalAndRefresh), command(::cancelHealthAppointmentAndRefresh))
                        else -> HealthOverview(current, { showAppointmentDialog = true }, { selectedTab = "Coverage" })
                    }
                }
            }
        }
    }
}

private fun readHealthData(state: MutableState<CitizenClinicalHealthData>): CitizenClinicalHealthData = state.value

private fun readPrimaryText(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState) = state.intValue

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readSecondaryText(state: MutableState<String>) = state.value

private fun readSecondaryFlag(state: MutableState<Boolean>) = state.value

fun writeSecondaryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The refresh icon uses this. A reload follows only because the counter is a LaunchedEffect key in
 * CitizenHealthScreen; incrementing a counter that nothing keys on would do nothing.
 */
fun refresh(state: MutableIntState) {
    // Bumps the refresh counter by one.
    setCounter(state, readCounter(state) + 1)
}

private fun submitReferral(
    coroutineScope: CoroutineScope,
    statusState: MutableState<String?>,
    citizenId: String,
    showReferralDialogState: MutableState<Boolean>,
    refreshCountState: MutableIntState,
    errorState: MutableState<String?>,
    facility: String,
    clinic: String,
    type: String,
    at: String,
    reason: String
) = coroutineScope.launch {
    errorState.value = null
}

private fun applySuggestion(suggestion: String, actionState: MutableState<String>) {
    actionState.value = suggestion
}

private fun onOptionOneSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}

private fun onOptionTwoSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}

private fun onOptionThreeSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}

@Composable
private fun HealthOverview(
    data: CitizenClinicalHealthData,
    onBook: () -> Unit,
    onCoverage: () -> Unit,
) {
    // Summary counts shown in the stat row.
    val upcoming = data.appointments.count { it.state in setOf("SCHEDULED", "CHECKED_IN") }
    // Active care is a negative test: any state outside the three closed ones counts, including
    // unexpected values. Example: encounter states [ADMITTED, DISCHARGED, TRIAGE] give active = 2.
    val active = data.encounters.count { it.state !in setOf("DISCHARGED", "TRANSFERRED", "CANCELLED") }
    // Only diagnostics in RESULTED or ACKNOWLEDGED count as results, so pending studies do not
    // raise the number.
    val results = data.diagnostics.count { it.state in setOf("RESULTED", "ACKNOWLEDGED") }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HealthStat("Appointments", upcoming, Modifier.weight(1f))
            HealthStat("Active care", active, Modifier.weight(1f))
            HealthStat("Results", results, Modifier.weight(1f))
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF4F8FF),
        ) {
            Column(Modifier.padding(15.dp)) {
                Text("Your Health record", color = healthInk, fontWeight = FontWeight.Bold)
                Text(
                    "One Case_ID follows care across appointments, facilities, referrals and State workflows. Clinical detail remains purpose-limited.",
                    modifier = Modifier.padding(top = 5.dp),
                    color = healthMuted,
                    fontSize = 12.sp,
                )
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(onClick = onBook) { Text("Book") }
                    OutlinedButton(onClick = onCoverage) { Text("Coverage") }
                }
            }
        }
        Text("Upcoming", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The Upcoming list uses the same two states as the stat and shows at most the first three
        // in list order, with no sorting. It passes null for onCancel, so no Cancel button appears
        // on the overview.
        data.appointments
            .filter { it.state in setOf("SCHEDULED", "CHECKED_IN") }
            .take(3)
            .forEach { HealthAppointmentCard(it, null) }
        // The empty message uses the same state filter, so it appears exactly when the list above
        // rendered no cards.
        if (data.appointments.none { it.state in setOf("SCHEDULED", "CHECKED_IN") }) {
            HealthEmpty("No upcoming appointments.")
        }
        Text("Recent care", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Recent care takes the first three encounters in the order received, without filtering by
        // state.
        data.encounters.take(3).forEach { HealthEncounterCard(it) }
        if (data.encounters.isEmpty()) {
            HealthEmpty("No care encounters yet.")
        }
    }
}

/**
 * Only the New request button is disabled while isBusy is true. The Withdraw, Report arrival and
 * Cancel buttons stay enabled during a load.
 */
@Composable
private fun HealthAppointments(
    data: CitizenClinicalHealthData,
    isBusy: Boolean,
    onNewRequest: () -> Unit,
    onWithdraw: (String) -> Unit,
    onReportArrival: (String) -> Unit,
    onCancelAppointment: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(onClick = onNewRequest, modifier = Modifier.fillMaxWidth(), enabled = !isBusy) {
            Text("New appointment request")
        }
        Text("Requests", color = healthInk, fontWeight = FontWeight.Bold)
        if (data.requests.isEmpty()) HealthEmpty("No appointment or arrival requests.")
        data.requests.forEach { req ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text(req.type.replace("_", " "), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(req.state)
                    }
                    Text("${req.clinic} · ${req.preferredAt}", color = healthMuted, fontSize = 11.sp)
                    if (req.note.isNotBlank()) Text(req.note, color = healthMuted, fontSize = 11.sp)
                    // Withdraw is offered only for requests still in PENDING; requests in any
                    // other state are shown read-only.
                    if (req.state == "PENDING") TextButton(onClick = { onWithdraw(req.id) }) { Text("Withdraw") }
                }
            }
        }
        Text("Appointments", color = healthInk, fontWeight = FontWeight.Bold)
        if (data.appointments.isEmpty()) HealthEmpty("No appointments yet.")
        // A SCHEDULED appointment gets an arrival button rendered above its card. Cancel is
        // offered for both SCHEDULED and CHECKED_IN, so a checked-in appointment can still be
        // cancelled but no longer shows the arrival button.
        data.appointments.forEach { appt ->
            if (appt.state == "SCHEDULED") {
                TextButton(onClick = { onReportArrival(appt.id) }) { Text("Report arrival · ${appt.clinic}") }
            }
            HealthAppointmentCard(appt, onCancel = if (appt.state in setOf("SCHEDULED", "CHECKED_IN")) {
                { onCancelAppointment(appt.id) }
            } else null)
        }
    }
}

/**
 * A null onCancel hides the Cancel button. The overview passes null to get read-only cards.
 */
@Composable
private fun HealthAppointmentCard(
    appointment: CitizenHealthAppointment,
    onCancel: (() -> Unit)?,
) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = Color.White,
        border = BorderStroke(1.dp, healthLine),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    appointment.clinic,
                    color = healthInk,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                HealthPill(appointment.state)
            }
            // Fall back to the facility id when no facility name is known.
            Text(
                appointment.facilityName.takeIf { it.isNotBlank() } ?: appointment.facilityId,
                color = healthMuted,
                fontSize = 11.sp,
            )
            Text(appointment.scheduledAt, color = healthInk, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            if (appointment.reason.isNotBlank()) {
                Text(appointment.reason, color = healthMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
            Text(appointment.caseId, color = healthMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 5.dp))
            if (onCancel != null) {
                TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.End)) {
                    Text("Cancel")
                }
            }
        }
    }
}

/**
 * Lists every encounter in received order, unlike the overview, which shows only the first three.
 */
@Composable
private fun HealthCareList(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.encounters.isEmpty()) HealthEmpty("No care encounters yet.")
        data.encounters.forEach { HealthEncounterCard(it) }
    }
}

/**
 * The encounter type is shown with underscores turned into spaces, for example "OUTPATIENT_VISIT"
 * becomes "OUTPATIENT VISIT". Location and disposition lines are omitted when blank.
 */
@Composable
private fun HealthEncounterCard(encounter: CitizenHealthEncounter) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(encounter.type.replace("_", " "), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                HealthPill(encounter.state)
            }
            Text(encounter.facilityName, color = healthMuted, fontSize = 11.sp)
            if (encounter.location.isNotBlank()) Text(encounter.location, color = healthMuted, fontSize = 11.sp)
            if (encounter.disposition.isNotBlank()) Text("Disposition · ${encounter.disposition}", color = healthInk, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            Text(encounter.caseId, color = healthMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}

// Results section: lists each diagnostic as a card with its study, state pill,
// type, result and case reference.
@Composable
private fun HealthResults(data:CitizenClinicalHealthData){Column(verticalArrangement=Arrangement.spacedBy(10.dp)){
    if(data.diagnostics.isEmpty()) HealthEmpty("No diagnostic results yet.")
    // A critical diagnostic gets a prefixed pill: critical with state RESULTED reads "CRITICAL ·
    // RESULTED". A blank result shows a release notice instead of leaving an empty line.
    data.diagnostics.forEach{result->Surface(modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(15.dp),color=Color.White,border=BorderStroke(1.dp,healthLine)){Column(Modifier.padding(14.dp)){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Top){Text(result.study,Modifier.weight(1f),fontWeight=FontWeight.SemiBold);HealthPill(if(result.critical)"CRITICAL · ${result.state}" else result.state)};Text(result.type,color=healthMuted,fontSize=10.sp);if(result.result.isNotBlank())Text(result.result,Modifier.padding(top=7.dp),color=healthInk,fontSize=12.sp)else Text("Result detail is released when the clinical workflow permits it.",Modifier.padding(top=7.dp),color=healthMuted,fontSize=11.sp);Text(result.caseId,Modifier.padding(top=5.dp),color=healthMuted,fontSize=9.sp)}}}
}}

/**
 * Shows each prescription as a card with its medication, state, a dosing line and the case id.
 */
@Composable
private fun HealthMedicines(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.prescriptions.isEmpty()) HealthEmpty("No medicines recorded.")
        data.prescriptions.forEach { record ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
                Column(Modifier.padding(14.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(record.medication, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(record.state)
                    }
                    // Blank parts are dropped before joining. A record with only dose "5 mg" and
                    // frequency "daily" shows "5 mg · daily" with no empty separators.
                    Text(listOf(record.dose, record.route, record.frequency, record.duration).filter { it.isNotBlank() }.joinToString(" · "), color = healthMuted, fontSize = 11.sp)
                    Text(record.caseId, modifier = Modifier.padding(top = 5.dp), color = healthMuted, fontSize = 9.sp)
                }
            }
        }
    }
}

// Lists each referral as a card with its capability, state, route, reason and case id.
@Composable
private fun HealthReferrals(data: CitizenClinicalHealthData) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (data.referrals.isEmpty()) {
            HealthEmpty("No referrals or transfers.")
        }
        data.referrals.forEach { referral ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                color = Color.White,
                border = BorderStroke(1.dp, healthLine)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(referral.capability, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(referral.state)
                    }
                    // Blank endpoints are replaced with pending placeholders, so the arrow line
                    // always has text on both sides.
                    Text("${referral.from.ifBlank { "Source pending" }} → ${referral.to.ifBlank { "Destination pending" }}", color = healthMuted, fontSize = 11.sp)
                    if (referral.reason.isNotBlank()) Text(referral.reason, modifier = Modifier.padding(top = 5.dp), color = healthInk, fontSize = 11.sp)
                    Text(referral.caseId, modifier = Modifier.padding(top = 5.dp), color = healthMuted, fontSize = 9.sp)
                }
            }
        }
    }
}

/**
 * The form fields live in state remembered inside the dialog, so they start fresh each time the
 * dialog enters composition. onSubmit receives the facility id, clinic, type, date/time and
 * reason, in that order.
 */
@Composable
private fun HealthAppointmentDialog(
    facilities: List<CitizenHealthFacility>,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String, String) -> Unit,
) {
    // Defaults to the first facility's id, so the first row starts highlighted. With no facilities
    // the value is an empty string and no row can be selected.
    var selectedFacility by remember { mutableStateOf(facilities.firstOrNull()?.id ?: "") }
    var clinicUnit by remember { mutableStateOf("Primary Care") }
    var appointmentType by remember { mutableStateOf("CONSULTATION") }
    var scheduledAt by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            LoadingButton(
                text = "Request",
                onClick = {
                    if (
                        scheduledAt.isNotBlank() &&
                        reason.isNotBlank()
                    ) {
                        onSubmit(
                            selectedFacility,
                            clinicUnit,
                            appointmentType,
                            scheduledAt,
                            reason,
                        )
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Budget Appointment", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Facility", color = healthMuted, fontSize = 11.sp)
                facilities.forEach { item ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedFacility = item.id },
                        shape = RoundedCornerShape(10.dp),
                        color = if (selectedFacility == item.id) Color(0xFFEAF2FF) else Color.White,
                        border = BorderStroke(1.dp, healthLine),
                    ) {
                        HealthFacilityRow(item = item, selected = selectedFacility == item.id)
                    }
                }
                TalsadexTextField(
                    value = clinicUnit,
                    onValueChange = { clinicUnit = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clinic") },
                    singleLine = true,
                )
                TalsadexTextField(
                    value = appointmentType,
                    onValueChange = { appointmentType = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Type") },
                    singleLine = true,
                )
                // Date/time is free text; no format is checked before it is submitted.
                TalsadexTextField(
                    value = scheduledAt,
                    onValueChange = { scheduledAt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Date/Time") },
                    singleLine = true,
                )
                TalsadexTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reason") },
                )
            }
        },
    )
}

/**
 * Placeholder card used by each list section when its collection is empty.
 */
@Composable
private fun HealthEmpty(text: String) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color(0xFFF8FAFC)) {
    Text(text, Modifier.padding(15.dp), color = healthMuted, fontSize = 12.sp)
}
/**
 * Every state label goes through this pill, which turns underscores into spaces, so "CHECKED_IN"
 * reads "CHECKED IN".
 */
@Composable
private fun HealthPill(value: String) = Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFF2F4F7)) {
    Text(value.replace("_", " "), Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = healthInk, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
}
/**
 * One stat tile: the count in large type above its label. The overview gives each of the three
 * tiles an equal weight.
 */
@Composable
private fun HealthStat(label: String, value: Int, modifier: Modifier = Modifier) = Surface(modifier, RoundedCornerShape(13.dp), Color(0xFFF7F9FC)) {
    Column(Modifier.padding(12.dp)) { Text(value.toString(), color = healthInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(label, color = healthMuted, fontSize = 9.sp) }
}

/**
 * A plain Button showing the given text. It has no progress or disabled state of its own.
 */
@Composable
private fun LoadingButton(text: String, onClick: () -> Unit) = Button(onClick = onClick) { Text(text) }

/**
 * selected only changes the name's font weight here; the caller's Surface supplies the highlighted
 * background.
 */
@Composable
private fun HealthFacilityRow(item: CitizenHealthFacility, selected: Boolean) {
    Column(Modifier.padding(10.dp)) {
        Text(item.name, color = healthInk, fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold, fontSize = 12.sp)
        Text(listOf(item.type, item.address).filter { it.isNotBlank() }.joinToString(" · "), color = healthMuted, fontSize = 10.sp)
        // The emergency line adds the trauma level only when it is non-blank: "Emergency care ·
        // trauma level II" or just "Emergency care".
        if (item.emergency) Text("Emergency care${item.traumaLevel.takeIf { it.isNotBlank() }?.let { " · trauma level $it" } ?: ""}", color = healthInk, fontSize = 10.sp)
    }
}
