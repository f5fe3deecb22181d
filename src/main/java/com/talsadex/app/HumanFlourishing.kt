/*
 * Shows a screen where a citizen marks which of six fixed life areas matter to them, and offers an
 * entry card that leads to it. Each switch writes straight to local SharedPreferences under the
 * area's id, and those values are read back into a Compose state map when the screen is composed.
 * Separately, one background request fetches aggregate public counts and turns them into a single
 * summary line. Area buttons and footer links open external pages through ACTION_VIEW intents.
 */
package com.talsadex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * List order is the on-screen card order. Each id must be unique, because it keys both the
 * selection map and the stored boolean; two areas with one id would share a single switch value.
 */
private val flourishAreas = listOf(
    FlourishArea("health", "Health & care", "Routine prevention and changing care needs", "Consider checkups and care options", "Health", "https://health.civic-hub.example/"),
    FlourishArea("home", "Housing & security", "Housing, safe mobility and disaster readiness", "Consider your home and emergency plan", "Housing", "https://housing.civic-hub.example/"),
    FlourishArea("work", "Work & opportunity", "Skills and employment transitions", "Explore work and learning opportunities", "Employment", "https://employment.civic-hub.example/"),
    FlourishArea("learning", "Education & discovery", "New interests and changing skills", "Choose something you want to learn", "Education", "https://education.civic-hub.example/"),
    FlourishArea("connection", "Connection & leisure", "Time for relationships, culture and recreation", "Make space for experiences you value", "Recreation", "https://entertainment.civic-hub.example/"),
    FlourishArea("future", "A safer future", "Infrastructure, natural risks and public spaces", "Know the services you can access", "Development", "https://development.civic-hub.example/")
)

/**
 * Tapping anywhere on the card passes a new Entry to the caller's open callback, with
 * serviceDomain set to "human-flourishing". The card does no navigation of its own.
 */
@Composable fun FlourishingJourneyEntry(open: (Entry) -> Unit) = Surface(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 7.dp).clickable {
        open(Entry("Living", "Prepare for life beyond the minimum", Icons.Default.Favorite, serviceDomain = "human-flourishing"))
    },
    shape = RoundedCornerShape(16.dp),
    color = Color(0xFFE5F2EA)
) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Default.Favorite, null, tint = Color.White)
    Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text("Live with dignity", color = Color.White, fontWeight = FontWeight.Bold); Text("Choices, preparation and aggregate public evidence", color = Color(0xFFF3EBFF), fontSize = 12.sp) }
    Icon(Icons.Default.ChevronRight, null, tint = Color.White)
} }

/**
 * Reads selections from preferences, shows a fetched evidence line, and lists one card per area
 * between a header and a footer of fixed links.
 */
@Composable fun CitizenFlourishingScreen() {
    // Mode 0 is Context.MODE_PRIVATE. remember keeps one preferences handle for as long as this
    // composable stays in the composition.
    val context = LocalContext.current; val prefs = remember { context.getSharedPreferences("citizen_flourishing_local_v1", 0) }
    // The map is seeded once per composition from preferences, and ids never saved read as false.
    // Because it is a snapshot state map, a switch write recomposes the card that reads it.
    val selected = remember { mutableStateMapOf<String, Boolean>().apply { flourishAreas.forEach { put(it.id, prefs.getBoolean(it.id, false)) } } }
    // This placeholder shows until the effect below replaces it with either the figures or the
    // fallback notice.
    val summary = remember { mutableStateOf("Checking aggregate evidence…") }
    // Loads aggregate public counts; any failure shows a fixed notice instead of figures.
    LaunchedEffect(Unit) { summary.value = withContext(Dispatchers.IO) { runCatching {
        // Connect and read each time out after 7000 ms. A stalled server therefore ends in the
        // fallback text instead of leaving the placeholder up indefinitely.
        val c = URL("https://state.civic-hub.example/living/data.php").openConnection(); c.connectTimeout = 7000; c.readTimeout = 7000
        // The response must hold a "summary" object with integer fields. For example,
        // {"summary":{"recordedSignals":12,"verifiedOutcomes":3}} yields "Evidence register: 12
        // signals; 3 verified outcomes…". A missing key, a non-integer value or malformed JSON
        // throws, and runCatching turns that into the fallback.
        val s = c.getInputStream().bufferedReader().use { it.readText() }; val o = JSONObject(s).getJSONObject("summary")
        "Evidence register: ${o.getInt("recordedSignals")} signals; ${o.getInt("verifiedOutcomes")} verified outcomes. Not a national population measure."
    }.getOrDefault("Aggregate evidence temporarily unavailable; no figures inferred.") } }
    // Item order is one header item, then an item per flourishArea, then one footer item.
    LazyColumn(Modifier.fillMaxSize().background(Color(0xFFF8FAF8)), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Beyond survival", color = Color(0xFF173E34), fontSize = 28.sp, fontWeight = FontWeight.Bold); Text("You decide how to live. The State prepares before preventable harm without ranking your choices.", color = Color(0xFF52655C), fontSize = 13.sp); Spacer(Modifier.height(10.dp)); Text(summary.value, color = Color(0xFF466B60), fontSize = 12.sp) }
        items(flourishAreas) { a -> Surface(shape = RoundedCornerShape(18.dp), color = Color.White) { Column(Modifier.padding(14.dp)) {
            // checked compares with true, so an absent key shows the switch as off. A change
            // updates the state map for the UI and persists the value with apply(), which writes
            // asynchronously.
            Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(a.title, color = Color(0xFF27233A), fontWeight = FontWeight.Bold); Text(a.upcoming, color = Color(0xFF6B6785), fontSize = 12.sp) }; Switch(checked = selected[a.id] == true, onCheckedChange = { selected[a.id] = it; prefs.edit().putBoolean(a.id, it).apply() }) }
            // The button is labelled with the area's service name and hands the area's URL to the
            // system as a VIEW intent, so whichever installed app handles the link opens it.
            Text(a.preparation, color = Color(0xFF7159EA), fontSize = 12.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp)); TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.url))) }) { Text(a.service) }
        } } }
        // The footer links are fixed URLs opened the same way as the area buttons. They are
        // independent of the selections and of the fetched summary.
        item { Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { Icon(Icons.Default.Lock, null, tint = Color(0xFF21967B), modifier = Modifier.size(16.dp)); Text("Selections stay on this phone. Support, criticism, alerts and reporting are always available.", color = Color(0xFF66607C), fontSize = 12.sp) } ; Row { TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://state.civic-hub.example/living/"))); }) { Text("Public aggregate evidence") }; TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://services.civic-hub.example/report/"))); }) { Text("Correct or report") } } }
    }
}
