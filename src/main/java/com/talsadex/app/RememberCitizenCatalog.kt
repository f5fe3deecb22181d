package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Starts empty (CitizenCatalog()) and loads the catalogue once per composition. bootstrap replays
 * the offline queue first and falls back to the cached catalogue when offline; a failed load keeps
 * the empty catalogue, which the dashboards show as still loading.
 */
@Composable
fun rememberCitizenCatalog(): State<CitizenCatalog> {
    val catalog = remember { mutableStateOf(CitizenCatalog()) }
    LaunchedEffect(Unit) {
        runCatching { CitizenStateApi.bootstrap() }.onSuccess { catalog.value = it }
    }
    return catalog
}
