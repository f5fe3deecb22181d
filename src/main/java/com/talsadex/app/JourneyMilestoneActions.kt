package com.talsadex.app

import androidx.compose.runtime.MutableState

// Clears the milestone's start date while keeping its end date.
suspend fun clearMilestonePeriod(
    username: String,
    milestone: JourneyMilestone,
    dob: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    // On failure dataState keeps its previous value, and errorState gets the exception message,
    // which may be null.
    runCatching {
        CitizenJourneyApi.setPeriod(
            username,
            milestone.id,
            milestone.instanceId,
            "",
            milestone.endDate,
            dob
        )
    }.onSuccess { dataState.value = it }
        .onFailure { errorState.value = it.message }
}

suspend fun setMilestonePeriod(
    username: String,
    milestone: JourneyMilestone,
    picked: String,
    dob: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    // Only the start date changes to picked; the milestone's current end date is sent back
    // unchanged.
    runCatching {
        CitizenJourneyApi.setPeriod(
            username,
            milestone.id,
            milestone.instanceId,
            picked,
            milestone.endDate,
            dob
        )
    }.onSuccess { dataState.value = it }
        .onFailure { errorState.value = it.message }
}

suspend fun selectMilestone(
    username: String,
    milestone: JourneyMilestone,
    dob: String,
    onAction: (String) -> Unit,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    runCatching {
        CitizenJourneyApi.select(username, milestone.id, dob)
    }.onSuccess {
        dataState.value = it
        // The confirmation runs only after the returned data is stored, never on failure.
        onAction("Added to Journey")
    }.onFailure { errorState.value = it.message }
}

suspend fun addMilestoneInstance(
    username: String,
    milestone: JourneyMilestone,
    dob: String,
    onAction: (String) -> Unit,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    runCatching {
        CitizenJourneyApi.addInstance(username, milestone.id, dob)
    }.onSuccess {
        dataState.value = it
        // lowercase() ignores the device locale, so a title "Job Interview" gives "Another job
        // interview added".
        onAction("Another ${milestone.title.lowercase()} added")
    }.onFailure { errorState.value = it.message }
}

suspend fun prioritizeMilestone(
    username: String,
    milestone: JourneyMilestone,
    dob: String,
    onAction: (String) -> Unit,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    runCatching {
        // Unlike select and addInstance, this targets one instance through instanceId.
        CitizenJourneyApi.prioritize(username, milestone.id, milestone.instanceId, dob)
    }.onSuccess {
        dataState.value = it
        onAction("Priority updated")
    }.onFailure { errorState.value = it.message }
}
