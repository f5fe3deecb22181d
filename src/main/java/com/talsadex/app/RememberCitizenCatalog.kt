package com.talsadex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * The catalog from CitizenStateApi.bootstrap, loaded once per composition. It stays the empty
 * CitizenCatalog() until the load finishes, and a failed load leaves it empty.
 */
@Composable
fun rememberCitizenCatalog(): State<CitizenCatalog> {
    val state = remember { mutableStateOf(CitizenCatalog()) }
    LaunchedEffect(Unit) {
        runCatching { CitizenStateApi.bootstrap() }
            .onSuccess { state.value = it }
    }
    return state
}
