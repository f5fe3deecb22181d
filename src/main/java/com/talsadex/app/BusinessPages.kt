/*
 * Shows a business's public page: when the screen is keyed to a business id it fetches one JSON
 * document off the main thread, shows a spinner until the fetch ends or an error message if it
 * fails, then lays the data out as a scrolling list. Each part of the list is a titled white card
 * built by BusinessPageSection, with label and value rows from BusinessPageLine. BusinessPageLine
 * drops any row whose value is blank. Fields are read with org.json's opt accessors, so a missing
 * key gives an empty or default value instead of an exception.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun BusinessPublicPageScreen(businessId: String) {
    // Both states are keyed on businessId, so opening another business starts again from the
    // loading state instead of showing the previous page.
    var root by remember(businessId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(businessId) { mutableStateOf<String?>(null) }
    LaunchedEffect(businessId) {
        // runCatching would also catch the CancellationException raised when the effect is
        // cancelled. It is rethrown so that cancellation is not shown as a load error. A success
        // clears any earlier error.
        runCatching { withContext(Dispatchers.IO) { loadBusinessPage(businessId) } }
            .onSuccess { root = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Couldn’t load business page" }
    }
    // Copied into locals because delegated state properties cannot be smart-cast to non-null in
    // the branches below.
    val loadedError = error
    val loadedRoot = root
    // An error wins over loaded data. When both are null the fetch is still running and the
    // spinner shows.
    when {
        loadedError != null -> Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) { Text(loadedError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        loadedRoot == null -> Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> {
            val root = loadedRoot
            val business = root.optJSONObject("business") ?: JSONObject()
            val reputation = root.optJSONObject("reputation") ?: JSONObject()
            val locations = root.optJSONArray("locations")
            val permits = root.optJSONArray("permits")
            val feedback = root.optJSONArray("verifiedTransactionFeedback")
            // isNull is true for a missing key and for an explicit JSON null, so either way a
            // blank trade name falls back to the legal name.
            val name = (if (business.isNull("trade_name")) "" else business.optString("trade_name")).ifBlank { business.optString("legal_name") }
            val legalName = business.optString("legal_name")
            // Example: "  Acme Rapid Tools" is trimmed and split on single spaces, and the first
            // letters of the first two words give "AR". Double spaces yield empty pieces, which
            // firstOrNull maps to null and mapNotNull drops. A blank name gives "".
            val initials = name.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase()
            // A missing or JSON-null score becomes null, which the Reputation card shows as "Not
            // scored yet".
            val score = if (reputation.isNull("score")) null else reputation.optDouble("score")
            val grade = reputation.optString("grade", "N/A")
            LazyColumn(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)), contentPadding = PaddingValues(bottom = 30.dp)) {
                item { businessHeader(business, initials, legalName, name) }
                item { reputationSummary(score, grade, reputation) }
                item { businessDetails(business) }
                // These cards are added only when their array exists and has entries, so the page
                // never shows a title over an empty card.
                if (locations != null && locations.length() > 0) item { locationsSection(locations) }
                if (permits != null && permits.length() > 0) item { permitsSection(permits) }
                if (feedback != null && feedback.length() > 0) item { feedbackSection(feedback) }
            }
        }
    }
}

@Composable
private fun BusinessPageSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(title, Modifier.padding(horizontal = 2.dp, vertical = 8.dp), color = Color(0xFF101828), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), content = content)
        }
    }
}

@Composable
private fun BusinessPageLine(label: String, value: String) {
    // A blank value hides the whole row, label included. Callers rely on this to pass empty
    // strings for absent fields.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // The fixed label width lines up every value in one column across rows.
        Text(label, Modifier.width(92.dp), color = Color(0xFF667085), fontSize = 11.sp)
        Text(value, Modifier.weight(1f), color = Color(0xFF101828), fontSize = 12.sp)
    }
}

/** The public page of one business, as the directory's profile action returns it. */
private fun loadBusinessPage(businessId: String): JSONObject = BusinessPagesApi.profile(businessId)

@Composable
private fun businessHeader(business: JSONObject, initials: String, legalName: String, name: String) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(modifier = Modifier.size(56.dp), shape = RoundedCornerShape(14.dp), color = Color(0xFF111827)) {
            Box(contentAlignment = Alignment.Center) { Text(initials.take(2), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = Color(0xFF101828), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // The legal name is shown only when it differs from the name in the title.
            if (legalName.isNotBlank() && legalName != name) Text(legalName, color = Color(0xFF667085), fontSize = 12.sp)
            // Example: industry "Retail" with a blank status gives "Retail". If both are blank, an
            // empty Text is still placed.
            Text(listOf(business.optString("industry_label"), business.optString("operating_status")).filter { it.isNotBlank() }.joinToString(" · "), color = Color(0xFF98A2B3), fontSize = 11.sp)
        }
    }
}

@Composable
private fun reputationSummary(score: Double?, grade: String, reputation: JSONObject) = BusinessPageSection("Reputation") {
    BusinessPageLine("Grade", grade)
    // Locale.US keeps a dot as the decimal separator whatever the device locale. For example, 4.26
    // is shown as "4.3".
    BusinessPageLine("Score", score?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: "Not scored yet")
    // The has check separates a real count of 0, which shows "0", from a missing count, which
    // yields a blank value and hides the row.
    BusinessPageLine("Reviews", if (reputation.has("review_count")) reputation.optInt("review_count").toString() else "")
}

@Composable
private fun businessDetails(business: JSONObject) = BusinessPageSection("Details") {
    BusinessPageLine("Registration", business.optString("registration_no"))
    BusinessPageLine("Address", business.optString("registered_address"))
    BusinessPageLine("Industry", business.optString("industry_label"))
    BusinessPageLine("Status", business.optString("operating_status"))
}

@Composable
private fun locationsSection(locations: org.json.JSONArray) = BusinessPageSection("Locations") {
    // Array entries that are not objects are skipped. A branch with no name is labelled "Branch",
    // and one with a blank address produces no row.
    for (i in 0 until locations.length()) locations.optJSONObject(i)?.let { BusinessPageLine(it.optString("name").ifBlank { "Branch" }, it.optString("address")) }
}

@Composable
private fun permitsSection(permits: org.json.JSONArray) = BusinessPageSection("Permits") {
    // Example: status "active" with a blank expiry gives "active". If both are blank, the value is
    // empty and the row is hidden.
    for (i in 0 until permits.length()) permits.optJSONObject(i)?.let { BusinessPageLine(it.optString("permit_type").ifBlank { "Permit" }, listOf(it.optString("status"), it.optString("expires_at")).filter(String::isNotBlank).joinToString(" · ")) }
}

@Composable
private fun feedbackSection(feedback: org.json.JSONArray) = BusinessPageSection("Verified customer feedback") {
    // A missing rating reads as 0 through optInt, giving "★ 0". An entry with blank feedback text
    // produces no row.
    for (i in 0 until feedback.length()) feedback.optJSONObject(i)?.let { BusinessPageLine("★ ${it.optInt("rating")}", it.optString("feedback")) }
}
