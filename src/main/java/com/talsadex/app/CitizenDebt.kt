package com.talsadex.app

import android.Manifest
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
private fun JSONArray?.debtJsonList(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
private fun DebtDateButton(title: String, date: String, onPick: (String) -> Unit) {
    // An unparsable date opens the picker on today.
    val context = LocalContext.current; val current = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }
    OutlinedButton(onClick = {
        // DatePickerDialog months are zero-based.
        DatePickerDialog(context, { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day).toString()) }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.CalendarMonth, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("$title: $date")
    }
}

@Composable
private fun DebtSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(13.dp), tonalElevation = 1.dp, border = BorderStroke(1.dp, Color(0xFFE0E6EE))) {
        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold); content() }
    }
}

private fun JSONObject.str(key: String): String = optString(key, "")

/**
 * The ?: fallback only applies when there is no balance object. An object lacking "balance" yields
 * "", not the amount. Example: currency "EUR" with balance {"balance":"120.00"} gives "EUR
 * 120.00".
 */
private fun JSONObject.money(): String = optString("currency") + " " + (optJSONObject("balance")?.optString("balance") ?: optString("amount"))

@Composable
fun CitizenDebtScreen(showActions: Boolean = false, onBack: () -> Unit = {}) {
    // mode is one of "LIST", "CREATE" or "DETAIL".
    var mode by remember { mutableStateOf("LIST") }; var loading by remember { mutableStateOf(true) }; var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }; var message by remember { mutableStateOf("") }; var entries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var notices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var debt by remember { mutableStateOf<JSONObject?>(null) }
    var countries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var counterparty by remember { mutableStateOf("") }; var title by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("0") }; var termType by remember { mutableStateOf("TERM") }
    var startDate by remember { mutableStateOf(LocalDate.now().toString()) }; var endDate by remember { mutableStateOf(LocalDate.now().plusMonths(1).toString()) }; var note by remember { mutableStateOf("") }; var reference by remember { mutableStateOf("") }
    var countryMenu by remember { mutableStateOf(false) }; var countryCode by remember { mutableStateOf("") }; var settlementNote by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }; var settlementDate by remember { mutableStateOf(LocalDate.now().toString()) }
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // The permission result is ignored, and the card's visibility is decided by re-checking the
    // permission at composition.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Reloads the list (optionally opening a debt) and keeps reminders in sync with each debt's status.
    fun refresh(openId: String? = null) { scope.launch {
        loading = true; error = ""
        runCatching {
            // The list and notices are replaced before the detail fetch, so a failure there still
            // leaves the new list shown.
            val r = CitizenDebtApi.get(); entries = r.optJSONArray("debts").debtJsonList(); notices = r.optJSONArray("notices").debtJsonList()
            // An explicit id wins and switches to DETAIL. Otherwise an already open debt is
            // re-fetched so it reflects the reloaded state.
            if (openId != null) { debt = CitizenDebtApi.get(openId).optJSONObject("debt"); mode = "DETAIL" }
            else if (mode == "DETAIL" && debt != null) debt = CitizenDebtApi.get(debt!!.optString("debtId")).optJSONObject("debt")
            // Reminders are synced only when a username is known. Settled debts are cancelled and
            // all others are rescheduled on every reload, with "" as the next update when there is
            // no balance object.
            val username = CitizenAccountSession.currentUsername(); if (username.isNotBlank()) entries.forEach {
                val id = it.optString("debtId"); if (it.optString("status") == "SETTLED") DebtReminderScheduler.cancel(context, id)
                else DebtReminderScheduler.schedule(context, id, username, it.optString("endDate"), it.optJSONObject("balance")?.optString("nextUpdate") ?: "")
            }
        }.onFailure { error = it.message ?: "Unable to load debts" }; loading = false
    } }
    // Ignored while another action is running; afterwards the created or current debt is reopened.
    fun send(data: JSONObject, after: (JSONObject) -> Unit = {}) {
        // busy is cleared once the post returns and the reload has been launched, not when the
        // reload finishes, since refresh starts its own coroutine.
        if (busy) return; scope.launch { busy = true; error = ""; message = ""; runCatching {
            // after() runs before the reload, so a CREATE callback that switches to LIST is
            // overridden when the new debt's id is reopened in DETAIL. With no created id, the
            // current debt is reopened; with neither, only the list reloads.
            val r = CitizenDebtApi.post(data); after(r); refresh(r.optJSONObject("created")?.optString("debtId") ?: debt?.optString("debtId"))
        }.onFailure { error = it.message ?: "Debt action failed" }; busy = false }
    }
    // If countries fail to load, the form just gets an empty list. The debt list still loads
    // afterwards.
    LaunchedEffect(Unit) { countries = runCatching { CitizenDebtApi.countries() }.getOrElse { emptyList() }; refresh() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { CitizenDebtHeader(showActions, onBack, mode, loading, { mode = "LIST" }, { mode = "CREATE" }, { refresh() }) }
        if (loading) item { DebtLoadingNotice() }; if (error.isNotBlank()) item { DebtErrorBanner(error) }; if (message.isNotBlank()) item { DebtMessageBanner(message) }
        if (mode == "LIST") {
            // The notification permission is a runtime permission only from API 33. Below that, no
            // card is shown.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) item { NotificationPermissionCard { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) } }
            item { DebtListActions(loading, { refresh() }) { mode = "CREATE" } }
            item { DebtListFooterNotice() }
            if (entries.isEmpty() && !loading) item { DebtEmptyState() }
            // Keys must be unique. Two entries with the same or a missing debtId would make
            // LazyColumn throw.
            items(entries, key = { it.optString("debtId") }) { item -> DebtListRow(item) { refresh(it.optString("debtId")) } }
            if (notices.isNotEmpty()) item { DebtNoticesSection(notices) { refresh(it.optString("debtId")) } }
        }
        // The amount keeps only digits and dots. The currency comes from the chosen country and is
        // "" when none matches or the country list failed to load.
        if (mode == "CREATE") item { DebtCreateForm(counterparty, { counterparty = it }, title, { title = it }, amount, { amount = it.filter { ch -> ch.isDigit() || ch == '.' } }, termType, { termType = it }, startDate, { startDate = it }, endDate, { endDate = it }, note, { note = it }, reference, { reference = it }, countries, countryCode, { countryCode = it }, countryMenu, { countryMenu = it }, error, message, busy) { send(JSONObject().put("type", "CREATE").put("currency", countries.find { it.optString("countryCode") == countryCode }?.optString("currency") ?: "").put("counterpartyProfileId", counterparty).put("summaryTitle", title).put("originalAmount", amount).put("termType", termType).put("startDate", startDate).put("endDate", endDate).put("note", note).put("externalReference", reference)) { mode = "LIST" } } }
        if (mode == "DETAIL" && debt != null) {
            // A missing balance becomes an empty object, so the header never receives null.
            val d = debt!!; val role = d.optString("role"); val status = d.optString("status"); val b = d.optJSONObject("balance") ?: JSONObject()
            val offer = d.optString("settlementOffer"); val proposer = d.optBoolean("offerProposerIsMe")
            // Settled debts get no action card, and their events are passed as not editable.
            item { DebtDetailHeader(d, b, status) }; if (status != "SETTLED") item {
                DebtDetailActions(role == "PLAINTIFF", status, d, offer, proposer, context, error, message, loading, busy, settlementNote, reason, settlementDate, { settlementNote = it }, { reason = it }, { settlementDate = it }, { send(it) })
            }
            val events = d.optJSONArray("events").debtJsonList(); if (events.isNotEmpty()) item { DebtEventsSection(events, status != "SETTLED", role == "PLAINTIFF", context, d) { send(it) } }
            val detailNotices = d.optJSONArray("notices").debtJsonList(); if (detailNotices.isNotEmpty()) item { DebtDetailNotices(detailNotices, context, d) { send(it) }
            }
        }
        item { DebtFooter() }
    }
}
