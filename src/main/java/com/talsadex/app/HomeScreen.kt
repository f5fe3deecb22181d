package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

/** The Home tab: the people and places around me, from which a profile or directions open. */
@Composable
fun HomeScreen(toast: (String) -> Unit, onDetail: (Entry) -> Unit) {
    HomeAroundScreen(
        onOpenProfile = { username, displayName -> onDetail(Entry(displayName, "@$username", Icons.Default.Person, serviceDomain = "profile", profileUsername = username)) },
        onGetDirections = { onDetail(Entry("Get Directions", "Route options and steps", Icons.Default.Directions, serviceDomain = "city-directions")) },
    )
}
