package com.talsadex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch

private val healthInk = Color(0xFF101828)
internal val healthMuted = Color(0xFF667085)
private val healthLine = Color(0xFFE3E8EF)

@Composable
fun CitizenHealthScreen(onAction: (String) -> Unit) {
    val username = CitizenAccountSession.currentUsername()
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<CitizenClinicalHealthData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var refreshCount by remember { mutableIntStateOf(0) }
    var selectedTab by remember { mutableStateOf("Overview") }
    var showAppointmentDialog by remember { mutableStateOf(false) }

    // Keying on refreshCount means any increment cancels a running load and starts a new one; a
    // change of username does the same.
    LaunchedEffect(username, refreshCount) {
        // With no signed-in user nothing is fetched and any earlier data stays in state.
        if (username.isBlank()) return@LaunchedEffect
        isLoading = true
        // A failed load keeps the previous record on screen and only sets the error, while a
        // successful one clears it.
        runCatching { CitizenStateApi.healthCare(username) }
            .onSuccess { data = it; error = null }
            .onFailure { error = it.message }
        // Reached after both outcomes, so the progress bar never sticks after a load ends.
        isLoading = false
    }

    // Reloads by bumping the effect key instead of calling the API directly.
    fun refresh() { refreshCount += 1 }

    // Sends an appointment command and reloads the health record through the refresh counter.
    fun bookAppointment(application: String, action: String, comments: String, suburb: String, time: String) {
        scope.launch {
            isLoading = true
            runCatching { CitizenStateApi.bookHealthAppointment(username, application, action, comments, suburb, time) }
                .onSuccess { refresh() }
                .onFailure { error = it.message }
            isLoading = false
        }
    }

    // Returning here skips the dialog and tabs, but the effect above is still registered and will
    // load once a username appears.
    if (username.isBlank()) { Text("Sign in to your Civora Citizen account to view Health.", color = healthMuted); return }
    // Delegated state can't be smart-cast, so data is checked for null here and then read with !!.
    if (showAppointmentDialog && data != null) {
        // The dialog closes only after the command succeeds; on failure it stays open and the
        // error shows behind it.
        HealthAppointmentDialog(data!!.facilities, { showAppointmentDialog = false }, { application, performing, service, suburb, time ->
            scope.launch {
                isLoading = true
                runCatching { CitizenStateApi.bookHealthAppointment(username, application, performing, service, suburb, time) }
                    .onSuccess { showAppointmentDialog = false; refresh() }
                    .onFailure { error = it.message }
                isLoading = false
            }
        })
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Health", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = healthInk); Text("Care, appointments, results, medicines, referrals and coverage.", fontSize = 12.sp, color = healthMuted) }
            IconButton(onClick = { refresh() }) { Icon(ImageVector.vectorResource(R.drawable.ic_tab_data), contentDescription = "Refresh", tint = healthInk) }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("Overview", "Hospitals", "Appointments", "Care", "Results", "Medicines", "Referrals", "Coverage").forEach { item ->
                FilterChip(selected = selectedTab == item, onClick = { selectedTab = item }, label = { Text(item, fontSize = 11.sp) })
            }
        }
        Spacer(Modifier.height(12.dp))
        // One flag covers both record loads and appointment commands.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Hospitals and Coverage load their own content, so they render even when no record is
        // present.
        when (selectedTab) {
            "Hospitals" -> CitizenHospitalChooser(username)
            "Coverage" -> CitizenHealthInsuranceScreen(onAction)
            else -> {
                // Local copy lets the null checks below smart-cast.
                val current = data
                when {
                    // While loading with no record, only the progress bar shows.
                    current == null && !isLoading -> Text("No Health record is available yet.", color = healthMuted)
                    // Only cancel sends a fixed comment; attend and no_show send empty strings.
                    current != null -> when (selectedTab) {
                        "Results" -> HealthResults(current)
                        "Medicines" -> HealthMedicines(current)
                        "Care" -> HealthCareList(current)
                        "Referrals" -> HealthReferrals(current)
                        "Appointments" -> HealthAppointments(current, isLoading, { showAppointmentDialog = true }, { application -> bookAppointment(application, "cancel", "Citizen self-service cancellation", "", "") }, { application -> bookAppointment(application, "attend", "", "", "") }, { application -> bookAppointment(application, "no_show", "", "", "") })
                        else -> HealthOverview(current, { showAppointmentDialog = true }, { selectedTab = "Coverage" })
                    }
                }
            }
        }
    }
}
