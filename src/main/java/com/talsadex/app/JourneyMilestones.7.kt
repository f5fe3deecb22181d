package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers, state setters, and the coroutine that reloads the live journey data into state.

private fun readJourneyData(state: MutableState<JourneyData?>): JourneyData? = state.value
private fun readError(state: MutableState<String?>): String? = state.value

// Fetches the journey for the given user and date of birth; a blank username does nothing.
private fun reloadJourney(username: String, scope: CoroutineScope, dob: String, dataState: MutableState<JourneyData?>, errorState: MutableState<String?>) {
    if (username.isBlank()) return
    scope.launch {
        // runCatching catches every Throwable from the fetch, so a failure only writes its
        // message, which may be null, to errorState and leaves dataState as it was.
        runCatching { CitizenJourneyApi.get(username, dob) }
            .onSuccess { setLiveJourney(dataState, it) }
            .onFailure { setLiveError(errorState, it.message) }
    }
}
private fun setLibraryJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
/**
 * The library error and selected-id states hold non-null Strings, so an absent value has to be
 * written as a string, never null.
 */
private fun setLibraryError(state: MutableState<String>, value: String) { state.value = value }
private fun setLibrarySelectedId(state: MutableState<String>, value: String) { state.value = value }
private fun setDetailJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
private fun setDetailError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLiveJourney(state: MutableState<JourneyData?>, data: JourneyData?) { state.value = data }
private fun setLiveError(state: MutableState<String?>, value: String?) { state.value = value }
