package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CancellationException

/**
 * The day-by-day Timeline of visited places: the check-in panel, the import panel, a tab per day, the day's map and
 * its place cards. A month chosen in the import panel loads that month; none loads the recent ones.
 */
@Composable
fun TimelineLocationsScreen() {
    var month by remember { mutableStateOf<String?>(null) }
    var months by remember { mutableStateOf(emptyList<String>()) }
    var visits by remember { mutableStateOf(emptyList<TimelineLocationVisit>()) }
    var refresh by remember { mutableIntStateOf(0) }
    var focused by remember { mutableStateOf<TimelineLocationVisit?>(null) }
    val err = remember { mutableStateOf("") }
    val day = remember { mutableStateOf(LocalDate.MIN) }

    LaunchedEffect(month, refresh) {
        runCatching { EstablishmentPresenceApi.timeline(month) to GoogleTimelineApi.months() }
            .onSuccess { (loaded, imported) -> visits = loaded; months = imported; err.value = "" }
            .onFailure { if (it is CancellationException) throw it; err.value = it.message ?: "Could not load Timeline" }
    }

    // Newest day first; a visit's day is the date part of its check-in time.
    val days = visits.mapNotNull { timelineDay(it.checkedInAt) }.distinct().sortedDescending()
    val selectedDay = day.value.takeIf { it in days } ?: days.firstOrNull()
    val shown = visits.filter { timelineDay(it.checkedInAt) == selectedDay }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Timeline", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        // Manual GPS check-ins still open are the visits the panel can check out of.
        item { CitizenLocationCheckinPanel(visits.filter { it.state == "OPEN" }) { refresh += 1 } }
        item {
            GoogleTimelineImportPanel(months, month, { month = it; focused = null }) { refresh += 1 }
        }
        if (days.isNotEmpty()) item { TimelineDayTabsItem(days, day).invoke(this) }
        // Tapping a card shows just that place on the map; tapping it again shows the whole day.
        item { TimelineMapItem(focused?.takeIf { it in shown }?.let(::listOf) ?: shown).invoke(this) }
        if (err.value.isNotBlank()) item { TimelineErrorItem(err).invoke(this) }
        if (visits.isEmpty() && err.value.isBlank()) item {
            Text("No visited places yet.", color = Color(0xFF667085), fontSize = 12.sp)
        }
        items(shown.size) { index -> TimelineLocationsItemContent(shown) { focused = if (focused == it) null else it }.invoke(this, index) }
    }
}

private fun timelineDay(time: String): LocalDate? = runCatching { LocalDate.parse(time.take(10)) }.getOrNull()
