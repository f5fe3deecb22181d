/*
 * Loads a user's lost-and-found snapshot into Compose state holders from a coroutine. The small
 * private helpers read or write those holders, and reloadLostFound uses the setters to mark
 * loading, clear the old error, then store either the new snapshot or the failure message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

private fun snapshotOf(state: MutableState<LfSnapshot>): LfSnapshot = state.value
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, loading: Boolean) { state.value = loading }
private fun errorOf(state: MutableState<String?>): String? = state.value
private fun counterValue(state: MutableIntState): Int = state.intValue
private fun textOf(state: MutableState<String>): String = state.value
private fun setError(state: MutableState<String?>, error: String?) { state.value = error }
private fun setSnapshot(state: MutableState<LfSnapshot>, snapshot: LfSnapshot) { state.value = snapshot }

// Fetches the user's lost-and-found snapshot in a coroutine, updating the loading and error state.
internal fun reloadLostFound(
    username: String,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<LfSnapshot>
) {
    // A blank name launches nothing, so all three states keep their current values.
    if (username.isBlank()) return
    scope.launch {
        setLoading(loading, true)
        // Clearing first stops an earlier failure's message from showing during this attempt.
        setError(error, null)
        // On failure data keeps its previous snapshot, and error gets the exception message, which
        // may be null.
        runCatching { LostFoundApi.snapshot(username) }
            .onSuccess { setSnapshot(data, it) }
            .onFailure { setError(error, it.message) }
        // Runs after either outcome, so loading always returns to false.
        setLoading(loading, false)
    }
}
