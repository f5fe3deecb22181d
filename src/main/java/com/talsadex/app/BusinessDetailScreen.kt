/*
 * The read-only detail view of one citizen-registered business: its registration, tax lines and
 * payments, fetched as the MSME screen fetches the same record (CitizenBusinessMSMEApi.workspace).
 * Split from CitizenBusiness.2.kt, which keeps the MSME screen.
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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable internal fun BusinessDetailScreen(business: CitizenBusiness, session: CitizenStateSession?, onBack: () -> Unit, errTitle: (String, String) -> String) {
  // Without a session the screen returns before drawing anything, including the back button.
  session ?: return
  val ui = rememberCoroutineScope()
  val root = remember(business.id) { mutableStateOf<JSONObject?>(null) }
  val loading = remember(business.id) { mutableStateOf(true) }
  val error = remember(business.id) { mutableStateOf("") }
  // The callback stores the response and clears loading, and it sets the error text only when the
  // response is null. reload itself never resets loading or error, so Retry clears both before it
  // calls reload.
  fun reload() { ui.launch { val r = runCatching { CitizenBusinessMSMEApi.workspace(CitizenAccountSession.currentUsername(), business.id) }.getOrNull(); root.value = r; loading.value = false; if (r == null) error.value = errTitle("Business details", "cookiesError") } }
  // Keyed on business.id, so the fetch runs again only when a different business is shown, not on
  // every recomposition.
  LaunchedEffect(business.id) { reload() }
  Column(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      IconButton({ onBack() }) { Text("←") }
      // The title falls back to the legal name when the trade name is blank. The subtitle
      // shows the jurisdiction only when the registration number is blank.
      Column(Modifier.weight(1f)) { Text(business.tradeName.ifBlank { business.legalName }, fontWeight = FontWeight.Bold, fontSize = 20.sp); Text("${business.status} · ${business.registrationNo.ifBlank { business.jurisdiction }}", fontSize = 11.sp, color = Color.Gray) }
    }
    when {
      // Loading is checked first, so the spinner replaces an old error while a retry is running.
      loading.value -> Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
      error.value.isNotBlank() -> Column(Modifier.padding(20.dp)) { Text(error.value, color = Color(0xFF9B2C2C)); Spacer(Modifier.height(10.dp)); Button({ loading.value = true; error.value = ""; reload() }) { Text("Retry") } }
      else -> {
        // This branch is reached only with loading false and the error text blank. A null response
        // always sets the error, so this branch expects root to hold the parsed response.
        val r = root.value!!
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // Each server field is read with the matching CitizenBusiness value as its fallback.
          // Only the address falls back to the fixed text "Not set".
          item { Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = talsadexPanel)) { Column(Modifier.fillMaxWidth().padding(16.dp)) { Text("Business details", fontWeight = FontWeight.Bold, fontSize = 18.sp); BusinessInfoLine("Trade name", r.str("tradeName", business.tradeName.ifBlank { "Not set" })); BusinessInfoLine("Registered name", r.str("legalName", business.legalName)); BusinessInfoLine("RDO", r.str("rdoCode", business.jurisdiction)); BusinessInfoLine("Registration", r.str("registrationType", business.structure)); BusinessInfoLine("BIN", r.str("bin", business.registrationNo)); BusinessInfoLine("Address", r.str("businessAddress", "Not set")) } } }
          // Tax totals read accruedAmount from the totals rows whose scope is "tax".
          item { Text("Recent taxes", fontWeight = FontWeight.Bold, fontSize = 17.sp); Text(businessTotals(r, "tax", "accruedAmount"), color = Color(0xFF146356), fontWeight = FontWeight.SemiBold) }
          // A missing or empty taxes array gives one placeholder card, and otherwise there is one
          // card per tax line. The month part is added only when "month" is not null, so month 4
          // gives " · month 4" after the year. A missing year prints 0.
          val taxes = r.optJSONArray("taxes"); if (taxes == null || taxes.length() == 0) item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = talsadexPanel)) { Text("No tax lines have been recorded for this business.", Modifier.padding(14.dp), color = Color.Gray) } } else items(taxes.length()) { i -> val t = taxes.getJSONObject(i); Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = talsadexPanel)) { Row(Modifier.fillMaxWidth().padding(14.dp)) { Column(Modifier.weight(1f)) { Text(t.str("taxType", "Tax"), fontWeight = FontWeight.Bold, fontSize = 13.sp); Text("${t.optInt("year", 0)}" + if (t.isNull("month")) "" else " · month ${t.optInt("month")}", color = Color.Gray, fontSize = 11.sp) }; Text(businessMoney(t.str("currency", "PHP"), t.optDouble("accruedAmount")), fontWeight = FontWeight.Bold, fontSize = 12.sp) } } }
          // Payment totals read the amount field from the rows whose scope is "payment", in the
          // same way as the tax totals.
          item { Text("Recent payments", fontWeight = FontWeight.Bold, fontSize = 17.sp); Text(businessTotals(r, "payment", "amount"), color = Color(0xFF146356), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
          // The status is upper-cased and defaults to "PAYMENT". The subline joins paymentMethod
          // with paidAt, or with createdAt when paidAt is absent, and drops blank parts, so "cash"
          // plus "" shows just "cash".
          val payments = r.optJSONArray("payments"); if (payments == null || payments.length() == 0) item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = talsadexPanel)) { Text("No tax payments have been recorded for this business.", Modifier.padding(14.dp), color = Color.Gray) } } else items(payments.length()) { i -> val p = payments.getJSONObject(i); Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = talsadexPanel)) { Row(Modifier.fillMaxWidth().padding(14.dp)) { Column(Modifier.weight(1f)) { Text(p.str("status", "payment").uppercase(), fontWeight = FontWeight.Bold, fontSize = 13.sp); Text(listOf(p.str("paymentMethod", ""), p.str("paidAt", p.str("createdAt", ""))).filter { it.isNotBlank() }.joinToString(" · "), color = Color.Gray, fontSize = 11.sp) }; Text(businessMoney(p.str("currency", "PHP"), p.optDouble("amount")), fontWeight = FontWeight.Bold, fontSize = 12.sp) } } }
        }
      }
    }
  }
}

// The detail cards' panel colour, one label-value line of the details card, and a field read with
// its fallback when absent or blank.
private val talsadexPanel = Color(0xFFF2F4F7)

@Composable private fun BusinessInfoLine(label: String, value: String) = Row(Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(label, Modifier.weight(1f), color = Color.Gray, fontSize = 12.sp); Text(value, fontWeight = FontWeight.SemiBold, fontSize = 12.sp) }

private fun JSONObject.str(key: String, fallback: String): String = optString(key).ifBlank { fallback }
