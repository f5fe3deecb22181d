/*
 * Click handler that runs one connection fetch at a time off the main thread and reports the
 * outcome through shared Compose state holders.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConnectionFetchClick(
    private val scope: CoroutineScope,
    private val person: ProfileConnectionEntry,
    private val busy: MutableLongState,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // busy holds the id of the entry being fetched; 0 means idle
        if (busy.longValue != 0L) return
        // The claim is made before launching, so a second click that arrives before the coroutine
        // runs is dropped.
        busy.longValue = person.id
        scope.launch {
            // runCatching sends any throwable from the fetch, including cancellation, to onFailure
            // instead of out of the coroutine.
            runCatching { withContext(Dispatchers.IO) { person.fetchConnection() } }
                .onSuccess {
                    // Bumping revision tells readers of that state to refresh, e.g. 3 becomes 4.
                    revision.intValue += 1
                    error.value = null
                }
                .onFailure { error.value = it.message }
            // Reached after either outcome, which reopens the guard for the next click.
            busy.longValue = 0L
        }
    }
}
