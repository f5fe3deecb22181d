/*
 * Civic Points: the Participate dashboard's balance card, retry card and opportunity list, and
 * the "Civic Points" detail (balance, annual civic duty, rewards to redeem, earning rules,
 * volunteer opportunities and the points history). Every change reloads citizen_civic_points.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the points again; a failure keeps the earlier data beside the error. */
internal fun reloadCivicPoints(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    username: String,
    data: MutableState<CitizenCivicPointsData?>,
) {
    // Returns as soon as the coroutine is launched. Callers see the outcome only through data,
    // loading and error.
    scope.launch {
        loading.value = true
        // The old message is cleared first so it does not stay beside fresh data.
        error.value = null
        // On failure data is left untouched, so the previous balance stays on screen with the
        // message.
        runCatching { CitizenStateApi.civicPoints(username) }
            .onSuccess { data.value = it }
            .onFailure { error.value = it.message ?: "Could not load Civic Points" }
        // Reset after either outcome, because runCatching turns the failure into a value instead
        // of throwing.
        loading.value = false
    }
}

/**
 * Dark card around the dashboard points content. padding comes before clickable, so the tap area
 * is the card itself and not the 14dp side margins.
 */
@Composable
fun CitizenCivicPointsHeader(points: CitizenCivicPointsData?, loading: Boolean, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).clickable(onClick = onOpen),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF111827)
    ) {
        ParticipateDashboardPointsContent(points, loading)
    }
}

/**
 * Shows the balance and this year's duty. It takes no callbacks, so loading and reloading are left
 * to the caller.
 */
@Composable
internal fun ParticipateDashboardPointsContent(d: CitizenCivicPointsData?, loading: Boolean) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("CIVIC POINTS", color = Color(0xFF98A2B3), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Until the first load ends there is no balance to show.
        Text(if (d == null) (if (loading) "…" else "—") else "${d.wallet.balance}", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        if (d != null) {
            // Duty figures appear only once data exists. With target 100 and 60 credited, this
            // reads "60 of 100 credited". shortfall comes from the data and is not computed here;
            // 0 or less hides the amber line.
            Text("Annual civic duty ${d.duty.year} · ${d.duty.credited} of ${d.duty.target} credited", color = Color(0xFFD0D5DD), fontSize = 12.sp)
            if (d.duty.shortfall > 0) Text("${d.duty.shortfall} points short", color = Color(0xFFFDB022), fontSize = 12.sp)
        }
    }
}

/**
 * Error-coloured card whose only action is Retry; the caller decides what a retry reloads.
 */
@Composable
fun CitizenPointsRetryCard(title: String, message: String, onRetry: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Row(Modifier.padding(12.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(message, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 11.sp)
            }
            TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

/** Same row text as the dashboard's open-opportunities section. */
private fun opportunitySubtitle(o: CitizenCivicVolunteerOpportunity) =
    if (o.pointsMode == "FIXED") "+${o.pointsValue} Civic Points · ${o.organizer}" else "+${o.pointsValue}/hr Civic Points · ${o.organizer}"

/**
 * Each opportunity becomes a nav row whose click hands that opportunity to onOpen.
 */
@Composable
fun CitizenCivicOpportunityList(
    opportunities: List<CitizenCivicVolunteerOpportunity>,
    onOpen: (CitizenCivicVolunteerOpportunity) -> Unit
) {
    DashboardSection("OPEN CIVIC POINTS OPPORTUNITIES") {
        opportunities.forEachIndexed { index, o ->
            DashboardNavRow(CivicNav(o.title, opportunitySubtitle(o), Icons.Default.VolunteerActivism)) { onOpen(o) }
            // Dividers go only between rows: three opportunities give two dividers and none after
            // the last. An empty list gives a section with no rows.
            if (index < opportunities.lastIndex) DashboardDivider()
        }
    }
}

/**
 * White bordered card with a bold title above the caller's content. Each section of the detail
 * uses one.
 */
@Composable
private fun PointsCard(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** The "My Civic Points" / "Civic Points" detail. */
@Composable
fun CitizenCivicPointsScreen(onAction: (String) -> Unit) {
    // Every holder below is keyed on username, so a change of account drops the old balance and
    // loads afresh.
    val username = CitizenAccountSession.currentUsername()
    val scope = rememberCoroutineScope()
    val data = remember(username) { mutableStateOf<CitizenCivicPointsData?>(null) }
    val loading = remember(username) { mutableStateOf(true) }
    val error = remember(username) { mutableStateOf<String?>(null) }
    LaunchedEffect(username) { reloadCivicPoints(scope, loading, error, username, data) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Civic Points", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The bar shows during any load, including the reload after a redemption. This differs
        // from the dashboard card, which only shows "…" before the first data.
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // The sections need data. Until it exists the screen holds only the title, progress and
        // any error.
        val d = data.value ?: return@Column
        PointsCard("Balance ${d.wallet.balance}") {
            Text("Earned ${d.wallet.lifetimeEarned} · Spent ${d.wallet.lifetimeSpent}", color = Color(0xFF667085), fontSize = 12.sp)
            Text("Annual civic duty ${d.duty.year}: ${d.duty.credited} of ${d.duty.target} credited · ${d.duty.shortfall} short", fontSize = 12.sp)
        }
        PointsCard("Rewards") {
            if (d.rewards.isEmpty()) Text("No rewards available", color = Color(0xFF667085), fontSize = 12.sp)
            d.rewards.forEach { reward ->
                Text(reward.name, fontWeight = FontWeight.SemiBold)
                if (reward.description.isNotBlank()) Text(reward.description, color = Color(0xFF667085), fontSize = 12.sp)
                // A reward costing more than the balance cannot be redeemed.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // loading also serves as a busy flag: it disables every Redeem and
                            // volunteer button until the spend and the reload after it are done.
                            loading.value = true
                            error.value = null
                            runCatching { CitizenStateApi.spendCivicPoints(username, reward.id) }
                                .onSuccess {
                                    onAction("Reward redeemed")
                                    // The reload sets loading back to false when it finishes. That
                                    // is why success leaves loading alone here, while failure must
                                    // reset it.
                                    reloadCivicPoints(scope, loading, error, username, data)
                                }
                                .onFailure { error.value = it.message ?: "Redemption failed"; loading.value = false }
                        }
                    },
                    enabled = !loading.value && reward.price <= d.wallet.balance,
                ) { Text("Redeem · ${reward.price} points") }
            }
        }
        PointsCard("Earning rules") {
            // pointsPerUnit 5 with unitLabel "hour" gives "Name · +5 per hour".
            d.earnCatalog.forEach { rule ->
                Text("${rule.name} · +${rule.pointsPerUnit} per ${rule.unitLabel}", fontSize = 13.sp)
            }
        }
        PointsCard("Volunteer opportunities") {
            if (d.volunteerOpportunities.isEmpty()) Text("No open opportunities", color = Color(0xFF667085), fontSize = 12.sp)
            d.volunteerOpportunities.forEach { o ->
                val status = o.registrationStatus
                // VERIFIED, CHECKED_IN and COMPLETION_PENDING disable the button; JOINED turns it
                // into a cancel.
                val verified = status == "VERIFIED"
                val pending = status == "CHECKED_IN" || status == "COMPLETION_PENDING"
                val canCancel = status == "JOINED"
                // A null slot count never counts as full; zero or below does. Full blocks joining
                // but not cancelling.
                val full = o.availableSlots != null && o.availableSlots <= 0
                Text(o.title, fontWeight = FontWeight.SemiBold)
                Text(opportunitySubtitle(o), color = Color(0xFF667085), fontSize = 12.sp)
                if (o.description.isNotBlank()) Text(o.description, fontSize = 12.sp)
                // canCancel goes to both the click handler and the label builder. A JOINED citizen
                // on a full opportunity can still press it; an unregistered one cannot.
                Button(
                    onClick = CivicPointsVolunteerClick(scope, canCancel, loading, error, username, o, onAction, data),
                    enabled = !loading.value && !verified && !pending && (canCancel || !full),
                ) { with(CivicPointsVolunteerLabel(verified, o, pending, canCancel)) { Content() } }
            }
        }
        // The last card's content is built by CivicPointsSurfaceContent from the same loaded data
        // as the cards above.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, content = CivicPointsSurfaceContent(d))
    }
}
