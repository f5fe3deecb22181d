/*
 * Shows forecasts, warnings and observations for a chosen area, plus a tab where a signed-in
 * citizen can send reports and list their own. CitizenWeatherScreen holds all the state. Its
 * refresh loads three feeds through OfficialWeather.get and saves each one in shared preferences
 * under a per-area key. When a fetch throws, it falls back to that saved copy and marks the screen
 * as cached. The chosen area is stored in the same preferences, and each change of area runs
 * refresh again. WeatherFeedCards draws a feed as tiles or warning cards, and WeatherReportDialog
 * collects a report that the screen posts before refreshing.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared palette for the screen and every card composable below; severity and banner colours are
 * set inline where they are used.
 */
private val wInk = Color(0xFF18364C)

private val wBlue = Color(0xFF256F9F)

private val wMuted = Color(0xFF738A9A)

private val wSurface = Color(0xFFF2F7FA)



// Null arrays give an empty list; null entries become empty objects.
private fun JSONArray?.weatherObjects(): List<JSONObject> = buildList {

    // The labelled receiver is needed because inside buildList a plain this refers to the list
    // being built, not the JSONArray.
    val array = this@weatherObjects

    // optJSONObject also returns null for entries that are strings or numbers, so those become
    // empty objects too and every index still yields one element.
    if (array != null) for (i in 0 until array.length()) add(array.optJSONObject(i) ?: JSONObject())

}



@Composable

fun CitizenWeatherScreen() {

    val ctx = LocalContext.current

    // This one private preferences file holds the chosen region and label, each feed's saved JSON,
    // and a save time for each feed.
    val prefs = remember { ctx.getSharedPreferences("citizen_official_weather", Context.MODE_PRIVATE) }

    val scope = rememberCoroutineScope()

    // Indexes 0 to 2 select the feeds in the keys order below, and 3 selects the reports list.
    var tab by remember { mutableStateOf(0) }

    var region by remember { mutableStateOf(prefs.getString("region", "") ?: "") }

    // The stored label is read with a default of "All areas", so on first launch the button shows
    // that text while region is still empty.
    var regionLabel by remember { mutableStateOf(prefs.getString("regionLabel", "All areas") ?: "") }

    var regionOpen by remember { mutableStateOf(false) }

    var regions by remember { mutableStateOf(listOf<JSONObject>()) }

    // Maps each feed name from keys to its latest JSON, whether fetched or restored from
    // preferences.
    var data by remember { mutableStateOf(mapOf<String, JSONObject>()) }

    var mine by remember { mutableStateOf(listOf<JSONObject>()) }

    var loading by remember { mutableStateOf(false) }

    // True when at least one feed in the last refresh came from the saved copy rather than a live
    // fetch.
    var cached by remember { mutableStateOf(false) }

    var savedAt by remember { mutableLongStateOf(0L) }

    var error by remember { mutableStateOf("") }

    var reportDialog by remember { mutableStateOf(false) }

    var reportStatus by remember { mutableStateOf("") }

    val tabs = listOf("Forecast", "Warnings", "Observations", "Reports")

    // The order must match tabs 0 to 2, because the when block below reads data by these names for
    // those tab indexes.
    val keys = listOf("public_forecasts", "public_alerts", "public_observations")

    // Loads each feed; a failed feed falls back to its saved copy for the selected area.
    fun refresh() {

        scope.launch {

            loading = true; error = ""

            // One timestamp is shared by all three feeds saved in this pass, so feeds saved
            // together share a save time.
            var ok = true; val now = System.currentTimeMillis()

            // The map is built in full and assigned once, so the UI never shows a mix of old and
            // new feeds from one refresh.
            data = buildMap {

                keys.forEach { key ->

                    val cacheKey = key + "_" + region

                    try {

                        val fresh = OfficialWeather.get(key, region)

                        put(key, fresh)

                        // Only a successful fetch is written, together with its save time under
                        // cacheKey plus "_when", which is what savedAt reads later.
                        prefs.edit().putString(cacheKey, fresh.toString()).putLong(cacheKey + "_when", now).apply()

                    } catch (e: Exception) {

                        val raw = prefs.getString(cacheKey, null)

                        // With no saved copy the feed gets an empty items array. A saved copy that
                        // fails to parse becomes an empty object with no items array. Both show as
                        // an empty list.
                        put(key, if (raw != null) runCatching { JSONObject(raw) }.getOrDefault(JSONObject()) else JSONObject().put("items", JSONArray()))

                        // A single failed feed marks the whole refresh as not ok, even when the
                        // other two were fetched live.
                        ok = false; error = "Some weather information could not be refreshed."

                    }

                }

            }

            // On fallback, savedAt is the oldest save time among the area's feeds. For example,
            // times 1000, 0 and 800 filter to 1000 and 800, giving 800. If none are saved it
            // becomes 0.
            cached = !ok; savedAt = if (ok) now else keys.map { prefs.getLong(it + "_" + region + "_when", 0L) }.filter { it > 0L }.minOrNull() ?: 0L

            // If the area list fails to load, the previous list is kept, so the dropdown does not
            // empty out on a bad network.
            regions = runCatching { OfficialWeather.get("public_jurisdictions") }.map { it.optJSONArray("items").weatherObjects() }.getOrDefault(regions)

            // Own reports are fetched only while signed in. On failure, or when signed out, the
            // earlier list stays as it was.
            if (CitizenAccountSession.signedIn) mine = runCatching { OfficialWeather.get("citizen_my_reports") }.map { it.optJSONArray("reports").weatherObjects() }.getOrDefault(mine)

            loading = false

        }

    }

    // Runs on first composition and again whenever region changes. The dropdown handlers below
    // only need to assign region.
    LaunchedEffect(region) { refresh() }

    Column(Modifier.fillMaxSize().background(wSurface)) {

        Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 18.dp, vertical = 15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {

                Column { Text("Weather", color = wInk, fontSize = 24.sp, fontWeight = FontWeight.Bold); Text("Official observations, forecasts and warnings", color = wMuted, fontSize = 11.sp) }

                TextButton(onClick = { refresh() }) { Icon(Icons.Outlined.Refresh, null); Spacer(Modifier.width(4.dp)); Text("Refresh", fontSize = 12.sp) }

            }

            Box {

                OutlinedButton(onClick = { regionOpen = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {

                    Icon(Icons.Outlined.LocationOn, null, Modifier.size(17.dp)); Spacer(Modifier.width(8.dp)); Text(regionLabel, maxLines = 1, overflow = TextOverflow.Ellipsis); Spacer(Modifier.weight(1f)); Icon(Icons.Outlined.ExpandMore, null)

                }

                DropdownMenu(regionOpen, { regionOpen = false }) {

                    // Choosing all areas stores an empty region id with its label, so the choice
                    // survives a restart and is read back into region above.
                    DropdownMenuItem(text = { Text("All areas") }, onClick = { region = ""; regionLabel = "All areas"; regionOpen = false; prefs.edit().putString("region", "").putString("regionLabel", "All areas").apply() })

                    // The label and id come from the same area entry and are saved together, so
                    // the button text always matches the feed being loaded.
                    regions.forEach { r -> DropdownMenuItem(text = { Text(r.optString("name")) }, onClick = { region = r.optString("jurisdiction_id"); regionLabel = r.optString("name"); regionOpen = false; prefs.edit().putString("region", region).putString("regionLabel", regionLabel).apply() }) }

                }

            }

        }

        // divider = {} removes the default line under the tabs.
        ScrollableTabRow(tab, containerColor = Color.White, contentColor = wBlue, edgePadding = 0.dp, divider = {}) {

            tabs.forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t, fontSize = 12.sp) }) }

        }

        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = wBlue)

        if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 16.dp, vertical = 7.dp), color = Color(0xFF995633), fontSize = 12.sp)

        // This banner shows whenever any feed in the last refresh fell back to saved data.
        if (cached) Text("Saved information \u2014 not live. Always confirm current warnings with your official weather authority.", Modifier.fillMaxWidth().background(Color(0xFFFFF0DF)).padding(13.dp), color = Color(0xFF945627), fontSize = 12.sp)

        if (reportStatus.isNotBlank()) Text(reportStatus, Modifier.padding(13.dp), color = wBlue, fontSize = 12.sp)

        // The feed tabs pass their index as the kind, which WeatherFeedCards uses to choose
        // headings and card layout.
        when (tab) {

            0 -> WeatherFeedCards(data["public_forecasts"]?.optJSONArray("items").weatherObjects(), 0, cached)

            1 -> WeatherFeedCards(data["public_alerts"]?.optJSONArray("items").weatherObjects(), 1, cached)

            2 -> WeatherFeedCards(data["public_observations"]?.optJSONArray("items").weatherObjects(), 2, cached)

            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {

                item { Text("Citizen weather reports", color = wInk, fontSize = 16.sp, fontWeight = FontWeight.Bold) }

                item { Text("Share general weather conditions you see in your area.", color = wMuted, fontSize = 12.sp) }

                item {

                    if (!CitizenAccountSession.signedIn) WeatherEmpty("Sign in as a citizen to submit and manage general weather reports.")

                    else Button(onClick = { reportDialog = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = wBlue), shape = RoundedCornerShape(10.dp)) { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("Submit weather report") }

                }

                item { Text("My reports", color = wInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

                // The empty message is added as a separate item, and items(mine) then adds
                // nothing.
                if (mine.isEmpty()) item { WeatherEmpty("You have not submitted any weather reports.") }

                // Own reports reuse the warning card with offline false, so they never carry the
                // saved-copy prefix.
                items(mine) { WeatherWarning(it, false) }

            }

        }

    }

    // The callback receives the area id, hazard code and text from the dialog. The dialog stays
    // open until the post succeeds.
    if (reportDialog) WeatherReportDialog(regions, region, { reportDialog = false }) { jur, hazard, text ->

        scope.launch {

            // Sign-in is checked again at send time, because the session may have ended while the
            // dialog was open.
            if (!CitizenAccountSession.signedIn) { reportStatus = "Sign in as a citizen first."; return@launch }

            try {

                // The post runs on the IO dispatcher, and any exception it throws is caught below.
                withContext(Dispatchers.IO) { OfficialWeather.post("citizen_reports", JSONObject().put("public_account_id", CitizenAccountSession.accountNumber).put("jurisdiction_id", jur).put("hazard", hazard).put("description", text)) }

                reportDialog = false; reportStatus = "Report submitted. A weather officer must verify it before it appears as an alert."

                // Refreshing after a successful post reloads My reports, so the new report can
                // appear there.
                refresh()

            } catch (e: Exception) { reportStatus = e.message ?: "Unable to submit." }

        }

    }

}



/**
 * Keeps its own copy of the chosen area, hazard and text, and hands them to submit only when Send
 * is pressed.
 */
@Composable private fun WeatherReportDialog(regions: List<JSONObject>, selected: String, dismiss: () -> Unit, submit: (String, String, String) -> Unit) {

    var jur by remember { mutableStateOf(selected) }

    // The label starts as the name of the area matching the screen's selection. If no area
    // matches, for example with all areas selected, it shows "Choose area" and jur stays empty.
    var regionName by remember { mutableStateOf(regions.firstOrNull { it.optString("jurisdiction_id") == selected }?.optString("name") ?: "Choose area") }; var regionOpen by remember { mutableStateOf(false) }

    // The hazard always holds a code from the hazards list, starting with heavy rain, so the
    // lookup in the hazard button always finds a match.
    var hazard by remember { mutableStateOf("HEAVY_RAIN") }; var hazardOpen by remember { mutableStateOf(false) }

    var text by remember { mutableStateOf("") }

    val hazards = listOf("HEAVY_RAIN" to "Heavy rain", "STRONG_WIND" to "Strong wind", "FLOOD" to "Flooding", "HAIL" to "Hail", "THUNDERSTORM" to "Thunderstorm", "DROUGHT" to "Drought", "OTHER" to "Other condition")

    // Send is enabled only when an area is chosen and the trimmed text has at least 10 characters.
    // For example, "  rain here " trims to 9 characters and stays disabled.
    AlertDialog(dismiss, confirmButton = { Button({ submit(jur, hazard, text) }, enabled = jur.isNotBlank() && text.trim().length >= 10, colors = ButtonDefaults.buttonColors(containerColor = wBlue)) { Text("Send report") } }, dismissButton = { TextButton(dismiss) { Text("Cancel") } }, title = { Text("New weather report") }, text = {

        Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {

            // Picking an area sets both the id that is sent and the name that is shown.
            Box { OutlinedButton({ regionOpen = true }, Modifier.fillMaxWidth()) { Text(regionName) }; DropdownMenu(regionOpen, { regionOpen = false }) { regions.forEach { r -> DropdownMenuItem(text = { Text(r.optString("name")) }, onClick = { jur = r.optString("jurisdiction_id"); regionName = r.optString("name"); regionOpen = false }) } } }

            // The menu shows the readable label, while the code in first is what gets submitted.
            Box { OutlinedButton({ hazardOpen = true }, Modifier.fillMaxWidth()) { Text(hazards.first { it.first == hazard }.second) }; DropdownMenu(hazardOpen, { hazardOpen = false }) { hazards.forEach { h -> DropdownMenuItem(text = { Text(h.second) }, onClick = { hazard = h.first; hazardOpen = false }) } } }

            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("What happened, where, and when?") }, maxLines = 6, minLines = 3)

            Text("A weather officer must verify your report. It is not an emergency alert.", color = wMuted, fontSize = 11.sp)

        }

    })

}



/**
 * kind 0 is forecasts, 1 is warnings, and any other value is observations. It chooses the heading,
 * the empty message and the card type.
 */
@Composable private fun WeatherFeedCards(items: List<JSONObject>, kind: Int, cached: Boolean) {

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {

        // When cached, the heading gets a saved-copy prefix, so it reads, for example, "SAVED COPY
        // · FORECASTS".
        item { Text((if (cached) "SAVED COPY \u00b7 " else "") + when (kind) { 0 -> "FORECASTS"; 1 -> "ACTIVE WARNINGS"; else -> "LATEST OBSERVATIONS" }, color = wMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

        // Warnings use one message whether cached or not. The other feeds say whether saved or
        // live data was empty.
        if (items.isEmpty()) item { WeatherEmpty(if (kind == 1) "No active warnings for this area." else if (cached) "No saved information is available for this area." else "No public information is available for this area.") }

        // Warnings get full warning cards. Forecasts use location, headline and condition with
        // underscores turned into spaces. Observations use area, temperature with condition, and
        // humidity. The time is valid_to, or observed_at when that is blank.
        items(items) { o -> if (kind == 1) WeatherWarning(o, cached) else WeatherTile(when (kind) { 0 -> o.optString("location_name"); else -> o.optString("jurisdiction_name") }, when (kind) { 0 -> o.optString("headline"); else -> "Temperature ${o.opt("temperature_c")}\u00b0C \u00b7 ${o.optString("condition")}" }, when (kind) { 0 -> o.optString("condition").replace("_"," "); else -> "${o.opt("humidity_pct")}% RH" }, o.optString("valid_to").ifBlank { o.optString("observed_at") }) }

    }

}

/**
 * The tag badge, body and time are each drawn only when non-blank, so a sparse item shrinks to
 * just its title.
 */
@Composable private fun WeatherTile(title: String, body: String, tag: String, time: String) = Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(title, Modifier.weight(1f), color = wInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); if (tag.isNotBlank()) Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFE4F1F9)) { Text(tag, Modifier.padding(7.dp, 3.dp), color = wBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold) } }; if (body.isNotBlank()) Text(body, color = Color(0xFF496575), fontSize = 13.sp, lineHeight = 19.sp); if (time.isNotBlank()) Text(time, color = wMuted, fontSize = 10.sp) } }

/**
 * Severity is upper-cased before matching, so "severe" and "SEVERE" get the same colour. Unknown
 * values use the default blue. That colour fills the left stripe and the severity line. version_no
 * shows 0 when missing.
 */
@Composable private fun WeatherWarning(w: JSONObject, offline: Boolean) { val sev = w.optString("severity").uppercase(); val c = when (sev) { "EXTREME" -> Color(0xFF9A332C); "SEVERE" -> Color(0xFFC15D30); "MODERATE" -> Color(0xFFAA782B); else -> wBlue }; Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) { Row { Box(Modifier.width(5.dp).fillMaxHeight().background(c)); Column(Modifier.weight(1f).padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(w.optString("title"), color = wInk, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text((if (offline) "SAVED COPY \u00b7 " else "") + "$sev \u00b7 ${w.optString("hazard").replace("_"," ")}", color = c, fontSize = 11.sp, fontWeight = FontWeight.Bold); Text(w.optString("area_description"), color = wMuted, fontSize = 12.sp); Text(w.optString("impact"), color = wInk, fontSize = 13.sp); HorizontalDivider(color = Color(0xFFE9EFF3)); Text(w.optString("instructions"), color = Color(0xFF345B74), fontSize = 13.sp); Text("Expires ${w.optString("expires_at")} UTC \u00b7 v${w.optInt("version_no")}", color = wMuted, fontSize = 10.sp) } } } }

/**
 * Shared placeholder card used for empty feeds, empty report lists and the sign-in prompt.
 */
@Composable private fun WeatherEmpty(text: String) = Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) { Text(text, Modifier.padding(18.dp), color = wMuted, fontSize = 13.sp) }
