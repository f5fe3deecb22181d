/*
 * Shows a Compose panel for manual location check-in. The panel asks for location permission and
 * for a location provider to be on, then takes one high-accuracy fix and loads nearby places for
 * that point. From the list the user can check in to a place, add a business at the current point,
 * or check out of active visits. Each piece of UI state is a remembered MutableState holder. The
 * holders are handed to the top-level helpers, which write scan results, errors and messages from
 * coroutines launched in the panel's scope, and the panel recomposes from those writes.
 */
package com.talsadex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.math.max

/**
 * Asks the fused location client for one current high-accuracy location, giving up after 16
 * seconds. A timeout returns null, and so does a task that completes without success, so callers
 * see one "no fix" outcome for both.
 */
@SuppressLint("MissingPermission")
internal suspend fun Context.citizenFreshLocation(): Location? = withTimeoutOrNull(16_000) {
    suspendCancellableCoroutine { continuation ->
        val cancellation = CancellationTokenSource()
        // When the timeout cancels this coroutine, cancelling the token also stops the pending
        // location request, so it does not keep running after nobody is waiting for it.
        continuation.invokeOnCancellation { cancellation.cancel() }
        LocationServices.getFusedLocationProviderClient(this@citizenFreshLocation)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.token)
            .addOnCompleteListener { task ->
                if (continuation.isActive) continuation.resume(if (task.isSuccessful) task.result else null)
            }
    }
}

@Composable
fun CitizenLocationCheckinPanel(active: List<TimelineLocationVisit>, onRefresh: () -> Unit) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept both as a holder and as a delegated property. The delegate is read during
    // composition, and the holder is what gets passed to helpers that write it later.
    val grantedState = remember { mutableStateOf(EstablishmentPresenceManager.fine(c)) }
    var granted by grantedState
    val scanningState = remember { mutableStateOf(false) }
    val scanning by scanningState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    val messageState = remember { mutableStateOf("") }
    val message by messageState
    val gpsState = remember { mutableStateOf<Location?>(null) }
    val gps by gpsState
    val placesState = remember { mutableStateOf<List<CitizenPlace>>(emptyList()) }
    val places by placesState
    val workingState = remember { mutableStateOf(false) }
    val working by workingState
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val categoryState = remember { mutableStateOf("BUSINESS") }
    var category by categoryState
    // The per-permission result map is ignored. Permission is read again from the context, so the
    // state follows what was actually granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = EstablishmentPresenceManager.fine(c)
    }
    var settingsReturns by remember { mutableStateOf(0) }
    // Every return from the settings screen counts, including a cancelled one. Bumping the counter
    // forces the provider check below to run again.
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        settingsReturns++
    }
    // This is recomputed on every recomposition rather than kept in state. A missing service or a
    // thrown exception counts as disabled. Reading settingsReturns recomposes it after the settings
    // screen closes.
    val gpsEnabled = settingsReturns >= 0 && runCatching {
        val manager = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough. With GPS off but network location on, the panel still treats
        // location as enabled.
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)
    // The local function captures the gpsEnabled value of the current composition, and the helper
    // checks that value again before it scans.
    fun locate() = citizenLocationCheckinPanelLocate(gpsEnabled, scope, grantedState, c, scanningState, errorState, messageState, gpsState, placesState)
    // Runs on first composition and again whenever permission or provider state changes. For
    // example, coming back from settings with location now on flips gpsEnabled to true and starts
    // a scan without a tap.
    LaunchedEffect(granted, gpsEnabled) {
        if (granted && gpsEnabled) locate()
    }
    // Launched in the panel's scope, so the work is cancelled if the panel leaves composition.
    fun checkin(place: CitizenPlace) = scope.launch { checkInPlace(c, place, onRefresh, workingState, errorState, messageState) }
    // Besides the form fields, this passes the same scan state and gpsEnabled value that locate
    // uses.
    fun createCheckin() = scope.launch {
        addBusinessAndCheckIn(c, onRefresh, workingState, errorState, messageState, nameState, addressState, categoryState, addingState, gpsEnabled, scope, grantedState, scanningState, gpsState, placesState)
    }
    Surface(border = BorderStroke(1.dp, Color(0xFFE1E6EF)), color = Color(0xFFF7F9FC)) {
        Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, null, tint = Color(0xFF1266E9))
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("Check in", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Nearby businesses · GPS detection", color = Color.Gray, fontSize = 11.sp)
                }
                // Disabled while a scan runs, so two scans cannot race to write gps and places.
                IconButton(onClick = ::locate, enabled = granted && gpsEnabled && !scanning) {
                    Icon(Icons.Default.Refresh, "Refresh")
                }
            }
            // The chain shows exactly one of: the permission request, the settings shortcut, the
            // progress row, or the results list, in that priority.
            if (!granted) Button({ permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }, Modifier.fillMaxWidth()) {
                Text("Allow location")
            } else if (!gpsEnabled) Button({ settings.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, Modifier.fillMaxWidth()) {
                Text("Open location settings")
            } else if (scanning) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Detecting current GPS and businesses…", fontSize = 12.sp)
            } else {
                // Accuracy is truncated, not rounded: 12.7 m is shown as ±12 m.
                gps?.let { Text("GPS detected · ±${it.accuracy.toInt()} m", color = Color(0xFF1266E9), fontSize = 11.sp) }
                if (places.isEmpty()) Text("No registered or citizen-added businesses detected nearby.", fontSize = 12.sp)
                // Only the first 12 places are listed, in the order the API returned them.
                places.take(12).forEach { place ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(place.name, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            val status = if (place.kind == "CITIZEN_ADDED") "Citizen added · ${place.verification.lowercase()}" else "Registered"
                            Text("${place.distance} m · $status", color = Color.Gray, fontSize = 10.sp)
                            if (place.address.isNotBlank()) Text(place.address, color = Color.Gray, fontSize = 10.sp, maxLines = 1)
                        }
                        // Check-in is only offered within the GPS accuracy plus a margin.
                        val close = place.distance.toFloat() <= max(125f, (gps?.accuracy ?: 150f) + 40f)
                        // Worked threshold: accuracy 30 m gives max(125, 70) = 125 m. Accuracy 100
                        // m gives 140 m. With no fix yet, 150 + 40 = 190 m is used. A place beyond
                        // the threshold is still listed, but its button is disabled.
                        TextButton({ checkin(place) }, enabled = close && !working) {
                            Text(if (close) "Check in" else "Too far")
                        }
                    }
                    HorizontalDivider(color = Color(0xFFE8EDF4))
                }
                // Toggling is blocked while a save is in progress, so the form cannot be hidden
                // mid-save.
                TextButton({ adding = !adding }, enabled = !working) {
                    Text(if (adding) "Cancel" else "Add business")
                }
            }
            // The form stays hidden while permission or location is off, even if adding is still
            // true. It reappears once both return.
            if (adding && granted && gpsEnabled) {
                Text("New business location", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Business name") }, singleLine = true)
                OutlinedTextField(address, { address = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Address") }, singleLine = true)
                OutlinedTextField(category, { category = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Category") }, singleLine = true)
                Text("The current GPS point will be used. This adds an unverified place to the Business directory, not a legal registration.", color = Color.Gray, fontSize = 11.sp)
                // The length is counted after trimming: " a " has length 1 and keeps the button
                // disabled.
                Button({ createCheckin() }, Modifier.fillMaxWidth(), enabled = !working && name.trim().length >= 2) {
                    Text(if (working) "Saving…" else "Create and check in")
                }
            }
            // Each active visit gets its own check-out button. All of these buttons share the
            // working flag with check-in and create.
            active.forEach { visit ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the visit's own name when no business name is set.
                        Text("Checked in · ${visit.businessName.ifBlank { visit.name }}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text("Manual GPS check-in", color = Color.Gray, fontSize = 10.sp)
                    }
                    TextButton(onClick = { scope.launch { checkOutVisit(visit, onRefresh, workingState, errorState, messageState) } }, enabled = !working) { Text("Check out") }
                }
            }
            // The error and the success message are separate states, so both can show at once. A
            // new scan clears both.
            if (error.isNotBlank()) Text(error, fontSize = 11.sp, color = Color(0xFFB42318))
            if (message.isNotBlank()) Text(message, fontSize = 11.sp, color = Color(0xFF087443))
        }
    }
}

/**
 * Scans for nearby places when permission and the location service are both there; a missing,
 * imprecise (over 150 m) or stale (over 90 s) fix is refused.
 */
internal fun citizenLocationCheckinPanelLocate(
    gpsEnabled: Boolean,
    scope: CoroutineScope,
    granted: MutableState<Boolean>,
    context: Context,
    scanning: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    gps: MutableState<Location?>,
    places: MutableState<List<CitizenPlace>>,
) {
    // Permission and provider state are checked again here because locate can be reached without
    // the refresh button, for example from the launched effect.
    if (!granted.value || !gpsEnabled) return
    scope.launch {
        // Clears the error and message from any earlier scan before the new one starts, so old
        // text does not sit beside new results.
        scanning.value = true; error.value = ""; message.value = ""
        try {
            val fix = context.citizenFreshLocation()
            // Reject missing, imprecise or stale fixes.
            if (fix == null || fix.accuracy > 150f || System.currentTimeMillis() - fix.time > 90_000)
                // Location time is milliseconds since the epoch, the same base as
                // currentTimeMillis, so the difference is the fix's age. A fix 91 s old or at 151
                // m accuracy is rejected. The thrown error takes the same path as an API failure.
                throw IOException("Unable to obtain accurate GPS. Move outdoors and try again.")
            // The fix is stored before the places request. If that request throws, the new fix
            // stays and the previous places list is kept.
            gps.value = fix
            places.value = CitizenPlaceApi.nearby(fix)
        } catch (e: Exception) {
            // A null exception message becomes an empty string, which the panel does not display.
            error.value = e.message.orEmpty()
        }
        // Reached after both success and a caught failure, so the progress row is always cleared.
        scanning.value = false
    }
}
