/*
 * Lost & Found screen and its helpers. The screen reloads a snapshot of reports and registry
 * entries whenever the signed-in username or a refresh counter changes, and gives each mode's
 * child composable a callback that bumps that counter. findLfReportsArray turns JSON text into
 * report array text: it takes either the "reports" key of an object or the object elements of a
 * bare top-level array. The two status lists hold fixed status names for reports and for release
 * custody, and the small composables share field and card styling.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Lost & Found ─────────────────────────────────────────

// Accent of the signed-out prompt.
private val PinkAccent = Color(0xFFC2185B)

/**
 * Eight report statuses in a fixed order; a new list is built on every call.
 */
internal fun lfStatuses(): List<String> = listOf(
    "ACTIVE",
    "MATCH_SUSPENDED_PENDING_HANDOFF",
    "RESOLVED",
    "EXPIRED",
    "CANCELLED",
    "SECURITY_REVIEW",
    "CORRECTED",
    "VOIDED",
)

/**
 * Seven custody statuses for releasing held property; SECURITY_REVIEW appears both here and in
 * lfStatuses.
 */
internal fun lfReleaseStatuses(): List<String> = listOf(
    "HELD_AT_SECURITY",
    "VISUALLY_INSPECTED",
    "READY_FOR_RELEASE",
    "COUNCIL_CUSTODY",
    "TRANSFERRED",
    "DISPOSED",
    "SECURITY_REVIEW",
)

// The text of the array under [key] in a JSON object, or "[]" when there is none or the text is
// not an object.
private fun lfArrayKey(json: String, key: String): String =
    runCatching { org.json.JSONObject(json).optJSONArray(key)?.toString() }.getOrNull() ?: "[]"

/**
 * Returns the reports as JSON array text. Example: {"reports":[{"id":1}]} gives [{"id":1}] from
 * the first step. [{"a":1},2,{"b":{"c":3}}] gives [{"a":1},{"b":{"c":3}}], because the scan keeps
 * only objects that are direct elements of the top-level array and drops scalars.
 */
internal fun findLfReportsArray(json: String): String {
    val reports = lfArrayKey(json, "reports")
    // A non-empty reports array wins. Text not beginning with [ returns lfArrayKey's result as it
    // is, so only a bare array reaches the scan below.
    if (reports != "[]" || !json.trim().startsWith("[")) return reports
    val trusted = json.trim()
    var depth = 0
    var objectStart = -1
    var inString = false
    var escaped = false
    val objects = buildList {
        for (index in trusted.indices) {
            val character = trusted[index]
            // Inside a string, brackets and braces are ignored. A backslash marks the next
            // character as escaped, so \" does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false
                } else when (character) {
                    '\\' -> escaped = true
                    '"' -> inString = false
                }
                continue
            }
            when (character) {
                '"' -> inString = true
                '{' -> {
                    // Depth 1 means directly inside the top-level array, so this brace starts a
                    // kept element. A brace at depth 0 or below lies outside any array, and the
                    // whole result becomes [].
                    if (depth == 1) objectStart = index else if (depth <= 0) return "[]"
                    depth += 1
                }

                '}' -> {
                    depth -= 1
                    // More closers than openers yields [] instead of partial output.
                    if (depth < 0) return "[]"
                    // Dropping back to depth 1 closes a top-level element, so its full text from
                    // objectStart through this brace is added. Nested objects close at depth 2 or
                    // more and stay inside their parent's text.
                    if (depth == 1) add(trusted.substring(objectStart, index + 1))
                }

                '[' -> depth += 1
                ']' -> {
                    depth -= 1
                    if (depth < 0) return "[]"
                }
            }
        }
    }
    // Elements are rejoined with commas. Text that ends mid-element keeps only the elements
    // already closed, and an array with no object elements yields [].
    return "[${objects.joinToString(",")}]"
}

/**
 * mode picks the title and body: Lost, Found and Matches, with any other value showing My items &
 * returns. onAction is passed unchanged to each child.
 */
@Composable
fun LostFoundScreen(mode: String, onAction: (String) -> Unit) {
    val currentUsername = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    val snapshotState = remember { mutableStateOf(LfSnapshot()) }; val snapshot by snapshotState
    val loadingState = remember { mutableStateOf(false) }; val loading by loadingState
    val messageState = remember { mutableStateOf<String?>(null) }; val message by messageState
    // Each increment changes a key of the LaunchedEffect below, which restarts reloadLostFound.
    // Every child and the Refresh button reload this way.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Set only through the callback given to LfMyItems. It stays shown across mode changes while
    // this screen remains in composition.
    var lastIssuedReturnCode by remember { mutableStateOf<String?>(null) }
    // Runs on first composition and again whenever the username or refreshKey changes, including
    // when the username is blank.
    LaunchedEffect(currentUsername, refreshKey) {
        reloadLostFound(currentUsername, scope, loadingState, messageState, snapshotState)
    }
    Column(Modifier.fillMaxWidth()) {
        val title = when (mode) { "Lost" -> "Report lost property"; "Found" -> "Report found property"; "Matches" -> "Possible matches"; else -> "My items & returns" }
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text("Report once. Talsadex compares recovery records without exposing private ownership proof.", color = Color(0xFF667085), fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        if (currentUsername.isBlank()) {
            Surface(color = Color(0xFFF7F8FA), shape = MaterialTheme.shapes.medium) {
                Text("Please sign in to use Lost & Found.", color = PinkAccent, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
            }
            // Returning from the Column skips the progress bar, messages, mode body and Refresh
            // button for signed-out users.
            return@Column
        }
        // The bar shows only during a load with nothing yet to display, so reloads over existing
        // data keep the content visible without it.
        if (loading && snapshot.reports.isEmpty() && snapshot.registry.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp); Spacer(Modifier.height(8.dp)) }
        lastIssuedReturnCode?.let { code ->
            Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = MaterialTheme.shapes.medium, color = Color(0xFFF0F7FF)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Return code", color = Color(0xFF64748B), fontSize = 11.sp)
                    Text(code, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text("Give this code only during the verified handoff.", color = Color(0xFF64748B), fontSize = 11.sp)
                }
            }
        }
        when (mode) {
            "Lost" -> LfReportForm("LOST", snapshot.registry, { refreshKey++ }, onAction)
            "Found" -> LfReportForm("FOUND", snapshot.registry, { refreshKey++ }, onAction)
            "Matches" -> LfMatches(snapshot, { refreshKey++ }, onAction)
            else -> LfMyItems(snapshot, { refreshKey++ }, { lastIssuedReturnCode = it }, onAction)
        }
        Spacer(Modifier.height(16.dp))
        // Disabled while loading, so a tap cannot restart the effect while a load is running.
        TextButton(onClick = { refreshKey++ }, enabled = !loading) { Text(if (loading) "Refreshing…" else "Refresh") }
    }
}

// ─── small composables ───────────────────────────────────────────────────────

@Composable
internal fun LfField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Full-width field with bottom spacing, so a stack of these forms a form column.
    TalsadexTextField(value, onValueChange, Modifier.fillMaxWidth().padding(bottom = 7.dp), label = { Text(label) })
}

/**
 * Bordered white card with a bold title over a smaller grey subtitle, spaced 7dp below the item
 * above it.
 */
@Composable
internal fun LfSimpleCard(title: String, subtitle: String) {
    Surface(Modifier.fillMaxWidth().padding(top = 7.dp), shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color(0xFF667085), fontSize = 11.sp)
        }
    }
}
