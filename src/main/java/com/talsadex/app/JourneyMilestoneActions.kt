/*
 * Each function sends one milestone or step change through CitizenJourneyApi and puts the
 * JourneyData it returns into dataState in place of the old value, so the screen redraws from the
 * server's reply instead of being patched locally. The suspend functions must be called from a
 * coroutine the caller already runs. setEndDate, clearEndDate, planMilestone and completeMilestone
 * launch their own coroutine in the given scope and return at once. Failures go to errorState,
 * except in plan and complete, which pass the message to onAction instead.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clears the milestone's start date while keeping its end date.
suspend fun clearMilestonePeriod(
    username: String,
    milestone: JourneyMilestone,
    dob: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    // setPeriod takes both dates together, so the end date is read from the milestone object as
    // the caller holds it; if that object is stale, its older end date is written back.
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

/**
 * Sends picked as the new start date just as it is given, with no format check here, and resends
 * the held end date the same way as clearMilestonePeriod.
 */
suspend fun setMilestonePeriod(
    username: String,
    milestone: JourneyMilestone,
    picked: String,
    dob: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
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

/**
 * Adds by milestone id alone, with no instance id, unlike the calls that change an existing
 * instance.
 */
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
        // onAction runs only after dataState is set, so the message shows up together with the
        // refreshed data.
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
        // Also goes by milestone id alone and lets the API create the new instance.
        CitizenJourneyApi.addInstance(username, milestone.id, dob)
    }.onSuccess {
        dataState.value = it
        // The title is lowercased to fit the sentence, so a title of "Passport" gives "Another
        // passport added".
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
        // Passing both milestone.id and instanceId limits the change to this one instance.
        CitizenJourneyApi.prioritize(username, milestone.id, milestone.instanceId, dob)
    }.onSuccess {
        dataState.value = it
        onAction("Priority updated")
    }.onFailure { errorState.value = it.message }
}

// Only the end date changes; the milestone's current start date is sent back unchanged.
fun setEndDate(
    scope: CoroutineScope,
    username: String,
    milestone: JourneyMilestone,
    dateOfBirth: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>,
    date: String
) {
    // If two calls overlap, whichever reply finishes last sets dataState, and that may not be the
    // most recent request.
    scope.launch {
        runCatching {
            CitizenJourneyApi.setPeriod(username, milestone.id, milestone.instanceId, milestone.startDate, date, dateOfBirth)
        }.onSuccess { dataState.value = it }
            .onFailure { errorState.value = it.message }
    }
}

// Clears the milestone's end date while keeping its start date.
fun clearEndDate(
    scope: CoroutineScope,
    username: String,
    milestone: JourneyMilestone,
    dateOfBirth: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) = setEndDate(scope, username, milestone, dateOfBirth, dataState, errorState, "")

// Plan and Done keep the current progress or set it to 100; a failure is reported through onAction.
fun planMilestone(
    scope: CoroutineScope,
    username: String,
    milestone: JourneyMilestone,
    dateOfBirth: String,
    onAction: (String) -> Unit,
    dataState: MutableState<JourneyData?>
) {
    scope.launch {
        runCatching {
            // The current progress is sent back unchanged, so a milestone at 40 stays at 40 while
            // its status becomes PLANNED.
            CitizenJourneyApi.update(username, milestone.id, milestone.instanceId, "PLANNED", milestone.progress, dateOfBirth)
        }.onSuccess {
            dataState.value = it
            onAction("${milestone.title} planned")
        }.onFailure { onAction(it.message ?: "Unable to update milestone") }
    }
}

fun completeMilestone(
    scope: CoroutineScope,
    username: String,
    milestone: JourneyMilestone,
    dateOfBirth: String,
    onAction: (String) -> Unit,
    dataState: MutableState<JourneyData?>
) {
    scope.launch {
        runCatching {
            // Progress is forced to 100 whatever its current value.
            CitizenJourneyApi.update(username, milestone.id, milestone.instanceId, "COMPLETED", 100, dateOfBirth)
        }.onSuccess {
            dataState.value = it
            onAction("${milestone.title} completed")
        }.onFailure { onAction(it.message ?: "Unable to update milestone") }
    }
}

// Flips one step between done and not done.
suspend fun toggleStep(
    username: String,
    milestone: JourneyMilestone,
    step: JourneyStep,
    dateOfBirth: String,
    dataState: MutableState<JourneyData?>,
    errorState: MutableState<String?>
) {
    runCatching {
        // Sends the opposite of the held complete flag, so true becomes false, and picks the step
        // by its ordinal within this instance; two taps before dataState refreshes both send the
        // same value.
        CitizenJourneyApi.step(username, milestone.id, milestone.instanceId, step.ordinal, !step.complete, dateOfBirth)
    }.onSuccess { dataState.value = it }
        .onFailure { errorState.value = it.message }
}
