/*
 * Shows the user's private debts on one Compose screen that switches between a list, a create form
 * and a single-debt detail view, chosen by a string mode held in state. Every piece of screen
 * state is a MutableState created in CitizenDebtScreen and passed by reference to refreshDebts and
 * sendCitizenDebtRequest. Both functions run their network calls on the screen's coroutine scope
 * and write the results back into those holders, which recomposes the screen. refreshDebts reloads
 * the list and notices, optionally opens one debt, and schedules or cancels a reminder for each
 * debt. sendCitizenDebtRequest posts an action and then calls refreshDebts to reopen the affected
 * debt.
 */
package com.talsadex.app

import android.Manifest
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.runtime.MutableState
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.clickable
import android.content.Context
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.compose.runtime.LaunchedEffect
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val CITIZEN_DEBT_URL = "https://state.example/api/v1/?action=citizen_debts"

// Non-object entries of the array are skipped; a missing array gives an empty list.
internal fun JSONArray?.debtJsonList(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Labels the button with the title and the raw date string, and passes the picked day to onPick as
 * an ISO string from LocalDate.toString.
 */
@Composable
internal fun DebtDateButton(title: String, date: String, onPick: (String) -> Unit) {
    // A blank or unparsable date falls back to today, so the picker always opens on a valid day
    // even though the label still shows the raw string.
    val context = LocalContext.current; val current = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }
    OutlinedButton(onClick = {
        // DatePickerDialog months are zero-based.
        DatePickerDialog(context, { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day).toString()) }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }, modifier = Modifier.fillMaxWidth()) {
        // The icon has a null content description, so it is treated as decoration.
        Icon(Icons.Default.CalendarMonth, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("$title: $date")
    }
}

/**
 * Wraps content in a bordered rounded card with a bold title and 10dp vertical spacing between
 * children, and is reused for every titled block on the screen.
 */
@Composable
internal fun DebtSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(13.dp), tonalElevation = 1.dp, border = BorderStroke(1.dp, Color(0xFFE0E6EE))) {
        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold); content() }
    }
}

/**
 * Missing keys read as an empty string, which lets callers use ifBlank fallbacks.
 */
private fun JSONObject.str(key: String): String = optString(key, "")

/**
 * Uses the nested balance.balance field when a balance object exists and the top-level amount
 * otherwise, so {"currency":"EUR","balance":{"balance":"120"},"amount":"100"} gives "EUR 120". A
 * balance object without its own balance key gives an empty amount, not the fallback, because
 * optString returns an empty string rather than null.
 */
private fun JSONObject.money(): String = optString("currency") + " " + (optJSONObject("balance")?.optString("balance") ?: optString("amount"))

// Reloads the list (optionally opening a debt) and keeps reminders in sync with each debt's status.
internal fun refreshDebts(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, entries: MutableState<List<JSONObject>>,
    notices: MutableState<List<JSONObject>>, debt: MutableState<JSONObject?>, mode: MutableState<String>, context: Context, openId: String? = null,
) { scope.launch {
    // The error is cleared first so that a message from an earlier attempt disappears while the
    // reload runs.
    loading.value = true; error.value = ""
    // An exception in any step skips the steps after it, but state already written, such as the
    // new entries, stays in place. loading is reset after runCatching on both paths.
    runCatching {
        // The list and the notices are both replaced from the same response.
        val r = CitizenDebtApi.get(); entries.value = r.optJSONArray("debts").debtJsonList(); notices.value = r.optJSONArray("notices").debtJsonList()
        // An explicit openId takes precedence. Otherwise a debt already shown in DETAIL is fetched
        // again so it reflects the change, and in LIST mode debt is left as it is. If the response
        // has no debt object, debt becomes null and the detail area stays empty.
        if (openId != null) { debt.value = CitizenDebtApi.get(openId).optJSONObject("debt"); mode.value = "DETAIL" }
        else if (mode.value == "DETAIL" && debt.value != null) debt.value = CitizenDebtApi.get(debt.value!!.optString("debtId")).optJSONObject("debt")
        // Reminders are only changed when a username is known, and they work from the freshly
        // loaded entries.
        val username = CitizenAccountSession.currentUsername(); if (username.isNotBlank()) entries.value.forEach {
            // SETTLED debts have their reminder cancelled. Every other status reschedules with the
            // end date and the balance's nextUpdate, or an empty string when there is no balance
            // object.
            val id = it.optString("debtId"); if (it.optString("status") == "SETTLED") DebtReminderScheduler.cancel(context, id)
            else DebtReminderScheduler.schedule(context, id, username, it.optString("endDate"), it.optJSONObject("balance")?.optString("nextUpdate") ?: "")
        }
    }.onFailure { error.value = it.message ?: "Unable to load debts" }; loading.value = false
} }

// Ignored while another action is running; afterwards the created or current debt is reopened.
internal fun sendCitizenDebtRequest(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, message: MutableState<String>, debt: MutableState<JSONObject?>,
    loading: MutableState<Boolean>, entries: MutableState<List<JSONObject>>, notices: MutableState<List<JSONObject>>, mode: MutableState<String>,
    context: Context, data: JSONObject, onDone: (JSONObject) -> Unit = {},
) {
    // busy is cleared once the post returns and the reload has been launched, not when the
    // reload finishes, since refreshDebts starts its own coroutine.
    if (busy.value) return; scope.launch { busy.value = true; error.value = ""; message.value = ""; runCatching {
        // onDone runs before the reload, so a create callback that clears the form is followed by
        // the new debt's id being reopened in DETAIL. With no created id, the current debt is
        // reopened; with neither, only the list reloads.
        val r = CitizenDebtApi.post(data); onDone(r); message.value = r.optString("message")
        // The id of a newly created debt is preferred over the id of the debt on screen, so a
        // create lands on the new debt.
        refreshDebts(scope, loading, error, entries, notices, debt, mode, context, r.optJSONObject("created")?.optString("debtId") ?: debt.value?.optString("debtId"))
    }.onFailure { error.value = it.message ?: "Debt action failed" }; busy.value = false }
}

/**
 * showActions only controls the back arrow in the header; every mode's content is decided by mode.
 */
@Composable
fun CitizenDebtScreen(showActions: Boolean = false, onBack: () -> Unit = {}) {
    // Each holder is wrapped in remember, so it survives recomposition but not a configuration
    // change.
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)
    val mode = remember { state("LIST") }; val loading = remember { state(true) }; val busy = remember { state(false) }
    val error = remember { state("") }; val message = remember { state("") }; val entries = remember { state<List<JSONObject>>(emptyList()) }
    val notices = remember { state<List<JSONObject>>(emptyList()) }; val debt = remember { state<JSONObject?>(null) }
    val countries = remember { state<List<JSONObject>>(emptyList()) }
    // Create-form defaults: interest mode TERM, interest "0", a start date of today and an end
    // date one month later.
    val defendant = remember { state("") }; val amount = remember { state("") }; val interestMode = remember { state("TERM") }; val interest = remember { state("0") }
    val start = remember { state(LocalDate.now().toString()) }; val end = remember { state(LocalDate.now().plusMonths(1).toString()) }; val note = remember { state("") }
    val countrySearch = remember { state("") }; val countryMenu = remember { state(false) }; val countryCode = remember { state("") }
    // Inputs shared by the detail actions. They are not reset when a different debt is opened.
    val actionAmount = remember { state("") }; val actionNote = remember { state("") }; val paymentDate = remember { state(LocalDate.now().toString()) }
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // The permission result is not used here; the LIST banner reads the permission state directly
    // when it composes.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Runs once, on first composition. A failure to load countries gives an empty list and shows
    // no error. The refresh is launched after countries settle, in its own coroutine on scope.
    LaunchedEffect(Unit) { countries.value = runCatching { CitizenDebtApi.countries() }.getOrElse { emptyList() }; refreshDebts(scope, loading, error, entries, notices, debt, mode, context) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showActions) TextButton(onBack) { Text("←") }
                Text(if (mode.value == "CREATE") "New debt plea" else "Private debts", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Leaving a non-list mode only switches mode; debt keeps its last value.
                if (mode.value != "LIST") TextButton({ mode.value = "LIST" }) { Text("All debts") }
            }
        }
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (message.value.isNotBlank()) item { Text(message.value, color = Color(0xFF166534), fontSize = 13.sp) }
        if (mode.value == "LIST") {
            // The runtime notification permission only exists from API 33, so older devices never
            // see this banner.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) item {
                DebtSection("Monthly reminders") {
                    Text("Allow notifications to get each debt's monthly balance update.", fontSize = 12.sp)
                    OutlinedButton({ notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Allow notifications") }
                }
            }
            item { CitizenDebtItemContent(scope, context, mode, loading, error, entries, notices, debt).Content(this) }
            // The empty text is hidden while loading so it does not flash before the first load
            // finishes.
            if (entries.value.isEmpty() && !loading.value) item { Text("No debts yet.", color = Color.Gray, fontSize = 13.sp) }
            // Items are keyed by debtId, which LazyColumn requires to be unique across entries.
            items(entries.value, key = { it.optString("debtId") }) { item ->
                Surface(Modifier.fillMaxWidth().clickable(onClick = CitizenDebtRefreshAction(item, scope, loading, error, entries, notices, debt, mode, context)), shape = RoundedCornerShape(13.dp), tonalElevation = 1.dp) {
                    Column(Modifier.padding(14.dp)) {
                        // Untitled debts show the counterparty instead.
                        Text(item.str("title").ifBlank { item.str("counterparty") }, fontWeight = FontWeight.SemiBold)
                        // Underscores in the status become spaces, so A_B displays as "A B".
                        Text("${item.str("status").replace('_', ' ')} · ${item.money()}", color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
            if (notices.value.isNotEmpty()) item {
                DebtSection("Notices") {
                    // Each notice opens its debt through refreshDebts with that debtId, which also
                    // reloads the list.
                    notices.value.forEach { n -> TextButton({ refreshDebts(scope, loading, error, entries, notices, debt, mode, context, n.optString("debtId")) }) { Text(n.optString("title")) } }
                }
            }
        }
        // The form receives every form field and the shared holders, so a submit can reuse the
        // same refresh path.
        if (mode.value == "CREATE") item {
            DebtSection("Plea") { CitizenDebtDebtSection(scope, context, defendant, amount, interestMode, interest, start, end, countrySearch, countryCode, countryMenu, countries, note, busy, error, message, debt, loading, entries, notices, mode).invoke(this) }
        }
        // DETAIL with a null debt, for example after a fetch without a debt object, renders no
        // detail items.
        if (mode.value == "DETAIL" && debt.value != null) {
            // b defaults to an empty object, so b.str returns an empty string and the next-update
            // line is hidden.
            val d = debt.value!!; val role = d.optString("role"); val status = d.optString("status"); val b = d.optJSONObject("balance") ?: JSONObject()
            val offer = d.optString("settlementOffer"); val proposer = d.optBoolean("offerProposerIsMe")
            item {
                DebtSection(d.str("title").ifBlank { d.str("counterparty") }) {
                    // Any role other than PLAINTIFF is shown as "Claimed from you".
                    Text("${if (role == "PLAINTIFF") "You claim" else "Claimed from you"} · ${status.replace('_', ' ')}", fontSize = 13.sp)
                    Text("Balance ${d.money()}", fontWeight = FontWeight.SemiBold)
                    if (b.str("nextUpdate").isNotBlank()) Text("Next update ${b.str("nextUpdate")}", color = Color.Gray, fontSize = 11.sp)
                }
            }
            // Settled debts drop the action section entirely.
            if (status != "SETTLED") item {
                DebtSection("Respond and settle") { DebtSectionContent(role == "PLAINTIFF", status, d, offer, proposer, scope, context, busy, error, message, debt, loading, entries, notices, mode, actionAmount, actionNote, paymentDate) }
            }
            // Events stay visible after settlement; the second argument passes false then, and the
            // third says whether the user is the plaintiff.
            val events = d.optJSONArray("events").debtJsonList(); if (events.isNotEmpty()) item { PaymentsItem(events, status != "SETTLED", role == "PLAINTIFF", scope, context, d, busy, error, message, debt, loading, entries, notices, mode) }
            // These notices come from the detail response and are separate from the list-level
            // notices held in notices.
            val detailNotices = d.optJSONArray("notices").debtJsonList(); if (detailNotices.isNotEmpty()) item {
                NoticesItem(detailNotices, scope, context, d, busy, error, message, debt, loading, entries, notices, mode).run { this@item.Content() }
            }
        }
        // The footer is the last item in every mode.
        item { Text("Debt records are private between the two parties. Filing is not a court order.", color = Color.Gray, fontSize = 11.sp) }
    }
}
