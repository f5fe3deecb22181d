/*
 * Shows a citizen's public credit status in Compose by loading it for a username through
 * CitizenStateApi.credit and drawing the capacity profile, up to twelve assessments and up to
 * twelve repayment obligations. The load runs in a LaunchedEffect keyed on a refresh counter and
 * the username, and writes into two state holders, data and error. Those two holders decide
 * between a progress bar, an error banner and the content. creditMoney formats every amount and
 * CreditBox draws the labelled summary cards.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Prefixes the currency code and a space to a number with US grouping and exactly two decimals.
 * For example, currency "USD" and value 1234.5 give "USD 1,234.50".
 */
private fun creditMoney(currency: String, value: Double): String {
    // Locale.US keeps comma grouping and a dot decimal separator whatever the device locale is.
    val format = NumberFormat.getNumberInstance(Locale.US).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    return "$currency ${format.format(value)}"
}

@Composable
fun CitizenPublicCreditScreen(onAction: (String) -> Unit, username: String = CitizenAccountSession.currentUsername()) {
    // Stays null until the first successful load. Null here with a null error means a load is
    // still pending.
    val data = remember { mutableStateOf<CitizenCreditData?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The counter's value is used only as an effect key. Incrementing it restarts the load.
    val refresh = remember { mutableIntStateOf(0) }
    // A change to either key cancels the running load and starts a new one.
    LaunchedEffect(refresh.intValue, username) {
        // Only the error is cleared, so content from an earlier load stays visible while a reload
        // runs. A failed reload also leaves that earlier data shown under the new error banner.
        error.value = null
        runCatching { CitizenStateApi.credit(username) }
            .onSuccess { data.value = it }
            .onFailure {
                // runCatching would otherwise catch the cancellation raised when a key changes or
                // the screen leaves composition, and show it as a load error.
                if (it is CancellationException) throw it
                error.value = it.message ?: "Unable to load State credit"
            }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("State Credit", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Public credit is repayable. The approved principal cannot exceed verified sustainable repayment capacity; need does not increase the ceiling.",
            color = Color(0xFF5F6673), fontSize = 13.sp, lineHeight = 18.sp,
        )
        error.value?.let { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF1F0)) { Text(it, Modifier.padding(14.dp), fontSize = 12.sp) } }
        val state = data.value
        // With no data and no error the load is still pending. With only an error, just the banner
        // above is shown.
        if (state == null && error.value == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else if (state != null) {
            val profile = state.profile
            // A missing profile replaces both capacity cards with a single notice.
            if (profile == null) {
                CreditBox("No verified capacity", "New public credit cannot be approved until repayment capacity is verified.")
            } else {
                // The available monthly capacity comes from the server response as is. It is not
                // derived here from the inputs listed below.
                CreditBox("Available monthly capacity", creditMoney(profile.currency, state.availableMonthlyCapacity), "Verified ${profile.verifiedAt}")
                CreditBox(
                    "Capacity inputs",
                    "Usable income ${creditMoney(profile.currency, profile.usableIncome)}",
                    "Essential ${creditMoney(profile.currency, profile.essentialExpenses)} · mandatory ${creditMoney(profile.currency, profile.mandatoryObligations)} · dependants ${creditMoney(profile.currency, profile.dependantCosts)} · reserve ${creditMoney(profile.currency, profile.resilienceReserve)}",
                )
            }
            if (state.assessments.isNotEmpty()) {
                Text("Assessments", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Only the first twelve assessments are drawn, in the order the response gives
                // them.
                state.assessments.take(12).forEach { item ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E6EC))) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(item.purpose, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Underscores become spaces, so "PARTIALLY_APPROVED" displays as
                            // "PARTIALLY APPROVED".
                            Text(item.status.replace('_', ' '), color = Color(0xFF596273), fontSize = 10.sp)
                            Text("Requested ${creditMoney(item.currency, item.requested)} · ceiling ${creditMoney(item.currency, item.ceiling)}", fontSize = 12.sp)
                            Text("Approved ${creditMoney(item.currency, item.approved)}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // The gap line appears only for a positive gap. Zero or negative gaps
                            // show nothing.
                            if (item.gap > 0.0) {
                                Text("Non-credit gap ${creditMoney(item.currency, item.gap)} · ${item.gapState.replace('_', ' ')}", color = Color(0xFF9A3412), fontSize = 12.sp)
                            }
                            Text(item.detail, color = Color(0xFF6B7280), fontSize = 11.sp)
                        }
                    }
                }
            }
            if (state.obligations.isNotEmpty()) {
                Text("Repayment", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                state.obligations.take(12).forEach { item ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF7F8FA)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.purpose, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Obligation status is shown raw, without the underscore replacement
                            // used for assessments.
                            Text(item.status, color = Color(0xFF596273), fontSize = 10.sp)
                            Text("Balance ${creditMoney(item.currency, item.balance)}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("Monthly ${creditMoney(item.currency, item.monthlyPayment)} · next due ${item.nextDueAt}", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // onAction fires at once, before the reload triggered by the counter has finished or even
        // started.
        OutlinedButton(onClick = { refresh.intValue += 1; onAction("State credit refreshed") }, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
    }
}

@Composable
private fun CreditBox(title: String, value: String, detail: String = "") {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF7F8FA)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Color(0xFF6B7280), fontSize = 11.sp)
            Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (detail.isNotBlank()) Text(detail, color = Color(0xFF6B7280), fontSize = 11.sp)
        }
    }
}
