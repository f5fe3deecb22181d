/*
 * Lays out the Home tab as a scrollable tab row over a box that fills the remaining height. The
 * selected page index survives configuration changes. A tab tap either switches the page or, for
 * Feed, hands an entry to onDetail instead. Profile, business and directions choices from the
 * pages all become Entry values for onDetail, so the caller decides how details open.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Home tab: the people and places around me (from which a profile or directions open), the
 * feed, the search of people and businesses, the city map search, my Timeline and Pair.
 */
@Composable
fun HomeScreen(toast: (String) -> Unit, onDetail: (Entry) -> Unit) {
    // Indexes the tab labels below. Tapping never sets it to 1, because the Feed tab opens a
    // detail instead of selecting itself.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Shared by Around and Search. The subtitle gets an @ prefix while profileUsername keeps the
    // bare name, so "x" shows as "@x".
    val openProfile = { username: String, displayName: String ->
        onDetail(Entry(displayName, "@$username", Icons.Default.Person, serviceDomain = "profile", profileUsername = username))
    }
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = page, Modifier.fillMaxWidth(), edgePadding = 0.dp) {
            listOf("Around", "Feed", "Search", "City", "Timeline", "Pair").forEachIndexed { index, label ->
                // The feed opens as a detail of its own ("Feed" in FunctionalScreenItem).
                Tab(page == index, { if (label == "Feed") onDetail(Entry("Feed", "Posts from your city", Icons.Default.DynamicFeed)) else page = index }, text = { Text(label) })
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // There is no branch for 1; the else case serves Pair at index 5.
            when (page) {
                0 -> HomeAroundScreen(
                    onOpenProfile = openProfile,
                    onGetDirections = { onDetail(Entry("Get Directions", "Route options and steps", Icons.Default.Directions, serviceDomain = "city-directions")) },
                )
                2 -> SocialSearchScreen(
                    onOpenProfile = openProfile,
                    onOpenBusiness = { id, name -> onDetail(Entry(name, "Business", Icons.Default.Business, serviceDomain = "business-page", businessId = id)) },
                )
                3 -> AccessMapSearchScreen(showDirections = false)
                4 -> TimelineLocationsScreen()
                else -> PairVideoScreen(toast)
            }
        }
    }
}
