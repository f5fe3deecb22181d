package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun SpousePartnersJourneyScreen(foundationId: String, open: (Entry) -> Unit, onAction: (String) -> Unit) {
    // Index 0 is Official. Without the restriction, 1 is Shared Journeys and 2 is History; with
    // it, 1 is History.
    var tab by remember { mutableIntStateOf(0) }
    var minorRestricted by remember { mutableStateOf(false) }
    // The shared-journeys tab is hidden for restricted minors, so the history tab moves to index 1.
    LaunchedEffect(minorRestricted) { if (minorRestricted && tab > 1) tab = 0 }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PrimaryTabRow(selectedTabIndex = tab, containerColor = Color.White) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Official") })
            if (!minorRestricted) Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Shared Journeys") })
            // History's index depends on whether the shared tab is shown.
            Tab(selected = tab == (if (minorRestricted) 1 else 2), onClick = { tab = if (minorRestricted) 1 else 2 }, text = { Text("History") })
        }
        // While restricted, any index other than 0 shows history.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The Official screen reports the restriction through the trailing callback. Its
            // request to show shared journeys is ignored while restricted.
            if (tab == 0) OfficialRelationshipScreen(onAction, { if (!minorRestricted) tab = 1 }, { slug, name -> open(Entry(name, "", Icons.Default.Person, serviceDomain = "profile", profileUsername = slug)) }) { restricted -> minorRestricted = restricted }
            else if (minorRestricted) RelationshipHistoryScreen() else if (tab == 1) RelationshipContributionsScreen(onAction) else RelationshipHistoryScreen()
        }
    }
}
