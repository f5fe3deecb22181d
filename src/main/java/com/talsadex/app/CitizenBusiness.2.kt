/*
 * Shows one citizen-registered business in a tabbed MSME accounting view with revenue, expenses
 * and profit tabs (its read-only detail view is BusinessDetailScreen.kt). It fetches the business's
 * workspace through BusinessMSMEScreenRefresh and keeps the parsed
 * JSON and its loading and error flags in remembered state, and shows a spinner, a retry panel or
 * the content depending on those flags. Small helpers turn JSON arrays into lists, format amounts
 * behind a currency code, and print the server's totals for one scope. Expense editing goes
 * through a dialog, and its save path is given the screen's state holders.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list. getJSONObject throws if an element is not an object, so every
 * element must be a JSON object.
 */
internal fun businessJsonRows(a: JSONArray?): List<JSONObject> = buildList { 
  if (a != null) for (i in 0 until a.length()) add(a.getJSONObject(i))
}
/**
 * Prints grouping separators and two decimals after the code, so ("PHP", 1234.5) gives "PHP
 * 1,234.50". String.format uses the default locale, which picks the separator characters.
 */
internal fun businessMoney(c: String, n: Double): String = "$c ${String.format("%,.2f", n)}"
/**
 * Each matching row is printed on its own line, so two rows for PHP 100 and USD 5 give "PHP
 * 100.00\nUSD 5.00". When no row matches, it shows "PHP 0.00".
 */
internal fun businessTotals(r: JSONObject, scope: String, field: String): String {
  val rows = businessJsonRows(r.optJSONArray("totals")).filter { it.optString("scope") == scope }
  return if (rows.isEmpty()) "PHP 0.00" else rows.joinToString("\n") { businessMoney(it.optString("currency", "PHP"), it.optDouble(field)) }
}
@Composable internal fun BusinessMSMEScreen(business: CitizenBusiness, username: String, onBack: () -> Unit, onError: (String) -> Unit) {
  // expenses holds the expense picked for editing, and expenseDialogOpen marks a dialog for a new
  // expense. Either one being set shows the dialog. The tab index runs from 0 to 2.
  val ui = rememberCoroutineScope(); val root = remember { mutableStateOf<JSONObject?>(null) }; val loading = remember { mutableStateOf(true) }; val error = remember { mutableStateOf("") }; val tab: MutableIntState = remember { mutableIntStateOf(0) }; val expenses = remember { mutableStateOf<JSONObject?>(null) }; val expenseDialogOpen = remember { mutableStateOf(false) }
  // Unlike reload on the detail screen, refresh clears loading and error itself, so Retry can call
  // it directly.
  fun refresh() = BusinessMSMEScreenRefresh(ui, loading, username, business, root, error)
  LaunchedEffect(business.id) { refresh() }
  Column(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onBack) { Text("←") }; Column(Modifier.weight(1f)) { Text(business.tradeName?.takeIf { it.isNotBlank() } ?: business.legalName, fontWeight = FontWeight.Bold, fontSize = 20.sp); Text("MSME", fontSize = 10.sp, color = Color.Gray) } }
    // The tab order matches the index used below: 0 is revenue, 1 is expenses, and any other index
    // is profit. Adding an expense sets the open flag and clears any picked expense, so the dialog
    // starts empty.
    ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 12.dp) { listOf("Revenue", "Expenses", "Profit").forEachIndexed { i, label -> Tab(tab.intValue == i, { tab.intValue = i }, text = { Text(label, fontWeight = FontWeight.Bold, fontSize = 11.sp) }) } }
    when { loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }; error.value.isNotBlank() && root.value == null -> Column(Modifier.padding(20.dp)) { Text(error.value, color = Color(0xFFB42318)); Spacer(Modifier.height(10.dp)); Button({ refresh() }) { Text("Retry") } }; root.value != null -> { val r = root.value!!; when (tab.intValue) { 0 -> BusinessMSMERevenue(r); 1 -> BusinessMSMEExpenses(r, { expenseDialogOpen.value = true; expenses.value = null }, { expenses.value = it }); else -> BusinessMSMEProfit(r) } } }
  }
  // Open for a new expense, or for the expense picked for editing
  if (expenseDialogOpen.value || expenses.value != null) BusinessExpenseDialog(expenses.value, { expenseDialogOpen.value = false; expenses.value = null }, { BusinessMSMEScreenSubmit(ui, username, business, onError, expenseDialogOpen, expenses, loading, root, error, it) })
}
