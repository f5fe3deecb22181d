package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readHealthData(state: MutableState<CitizenClinicalHealthData>): CitizenClinicalHealthData = state.value

private fun readPrimaryText(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Writing the value marks the state as changed, so composables that read it recompose.
 */
fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue reads the primitive Int without boxing.
 */
private fun readCounter(state: MutableIntState) = state.intValue

private fun readSecondaryText(state: MutableState<String>) = state.value

private fun readSecondaryFlag(state: MutableState<Boolean>) = state.value

fun writeSecondaryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun refreshScreen(state: MutableIntState) {
    // Bumps the refresh counter by one.
    setCounter(state, readCounter(state) + 1)
}

/**
 * Returns the launched Job, so a caller can cancel or join it. Any earlier error text is cleared
 * once the coroutine runs.
 */
private fun submitReferral(
    coroutineScope: CoroutineScope,
    statusState: MutableState<String?>,
    citizenId: String,
    showReferralDialogState: MutableState<Boolean>,
    refreshCountState: MutableIntState,
    errorState: MutableState<String?>,
    facility: String,
    clinic: String,
    type: String,
    at: String,
    reason: String
) = coroutineScope.launch {
    errorState.value = null
}

/**
 * Replaces the action text outright and does not keep earlier text.
 */
private fun applySuggestion(suggestion: String, actionState: MutableState<String>) {
    actionState.value = suggestion
}

/**
 * Returns its Job like submitReferral, and also clears the error when it runs.
 */
private fun onOptionOneSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}

private fun onOptionTwoSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}

private fun onOptionThreeSelected(
    coroutineScope: CoroutineScope,
    actionState: MutableState<String>,
    actionText: String,
    refreshCount: MutableIntState,
    errorState: MutableState<String?>,
    id: String
) = coroutineScope.launch {
    errorState.value = null
}
