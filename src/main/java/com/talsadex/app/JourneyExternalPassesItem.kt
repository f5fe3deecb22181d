/*
 * Lazy-list item that hands the shared JSON payload to JourneyExternalPassManager, along with a
 * reload action that bumps a shared counter.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class JourneyExternalPassesItem(
    private val dataState: MutableState<JSONObject?>,
    private val reloadState: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content() {
        val data = dataState.value
        // Reloading only increments the shared counter, for example from 3 to 4, and nothing here
        // fetches data itself.
        val onReload = remember {{ reloadState.intValue += 1 }}
        JourneyExternalPassManager(data, onReload)
    }
}
