/*
 * Keeps an MSME business screen's state in Compose state holders, loads and submits its data on a
 * coroutine scope, and draws a monthly totals header from the workspace JSON (the revenue list is
 * BusinessMSMERevenue in CitizenBusiness.4.kt). A
 * refresh turns loading on, asks for the workspace for the user and business id, then either
 * stores the JSON root and clears the error or keeps the old root. It turns loading off again in
 * both cases. The header only reads that stored root, so it shows the latest
 * successful load.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * These accessors only read or write `.value` (or `.intValue`), so a write goes through the state
 * holder and triggers recomposition of the composables that read it.
 */
private fun businessRoot(state: MutableState<JSONObject>) = state.value

private fun businessLoading(state: MutableState<Boolean>) = state.value

private fun setBusinessLoading(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun businessError(state: MutableState<String>) = state.value

internal fun businessIndex(state: MutableIntState) = state.intValue

private fun businessDetail(state: MutableState<JSONObject>) = state.value

private fun businessFlag(state: MutableState<Boolean>) = state.value

internal fun setBusinessFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun setBusinessRoot(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }

private fun setBusinessError(state: MutableState<String>, value: String) { state.value = value }

// Reloads the workspace; on failure the error message (or "") is stored instead.
internal fun BusinessMSMEScreenRefresh(scope: CoroutineScope, loading: MutableState<Boolean>, username: String, business: CitizenBusiness, root: MutableState<JSONObject?>, error: MutableState<String>) {
    // Loading is set to false after runCatching finishes, so it clears whether the fetch succeeds
    // or fails. A failure leaves the previously stored root in place.
    scope.launch { setBusinessLoading(loading, true); runCatching { CitizenBusinessMSMEApi.workspace(username, business.id) }.onSuccess { setBusinessRoot(root, it); setBusinessError(error, "") }.onFailure { setBusinessError(error, it.message ?: "") }; setBusinessLoading(loading, false) }
}

/**
 * The submit runs in its own launched coroutine, and this call returns Unit at once. The scope is
 * passed on between state1 and state2, so that argument order must match submitBusinessMSMEEntry.
 */
internal fun BusinessMSMEScreenSubmit(scope: CoroutineScope, username: String, business: CitizenBusiness, callback: Function1<*, *>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, body: JSONObject): Unit { scope.launch { submitBusinessMSMEEntry(username, business, body, callback, state, state1, scope, state2, state3, state4) }; return Unit }

@Composable
internal fun BusinessMSMEHeader(root: JSONObject) {
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // All three cards ask businessTotals for the "MONTH" period, one per key, in the fixed
        // order revenue, expenses, profit.
        listOf("Revenue" to businessTotals(root, "MONTH", "revenue"), "Expenses" to businessTotals(root, "MONTH", "expenses"), "Profit" to businessTotals(root, "MONTH", "profit")).forEach {
            // Each card gets weight 1f, so the three cards split the row's width equally after the
            // 8dp gaps.
            Surface(Modifier.weight(1f), shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Color(0xffe4e7ec))) { Column(Modifier.padding(10.dp)) { Text(it.first, color = Color.Gray, fontSize = 9.sp); Text(it.second, fontWeight = FontWeight.Bold, fontSize = 12.sp) } }
        }
    }
}

/**
 * Saves the expense dialog's entry through the MSME books API. On success the dialog closes
 * (state: its open flag, state1: the expense being edited) and the workspace reloads into state2
 * (loading), state3 (root) and state4 (error); a failure goes to callback, the screen's onError.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun submitBusinessMSMEEntry(username: String, business: CitizenBusiness, body: JSONObject, callback: Function1<*, *>, state: MutableState<*>, state1: MutableState<*>, scope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>) {
    runCatching { CitizenBusinessMSMEApi.saveExpense(username, business.id, body) }
        .onSuccess {
            (state as MutableState<Boolean>).value = false
            (state1 as MutableState<JSONObject?>).value = null
            BusinessMSMEScreenRefresh(scope, state2 as MutableState<Boolean>, username, business, state3 as MutableState<JSONObject?>, state4 as MutableState<String>)
        }
        .onFailure { (callback as (String) -> Unit)(it.message ?: "Unable to save the expense") }
}
