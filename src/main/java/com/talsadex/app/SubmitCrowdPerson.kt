/*
 * Sends the trimmed form fields to the crowdsource API. On success it moves the returned person to
 * the top of the list and resets and hides the form, and either way it reports a message through
 * onAction.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun submitCrowdPerson(
    name: MutableState<String>,
    city: MutableState<String>,
    occupation: MutableState<String>,
    relationship: MutableState<String>,
    source: MutableState<String>,
    sourceUrl: MutableState<String>,
    confidence: MutableState<String>,
    people: MutableState<List<CrowdPerson>>,
    showForm: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    onAction: (String) -> Unit,
) {
    // runCatching routes any thrown error to onFailure, so the submitting flag below is still
    // cleared.
    runCatching {
        CrowdsourceApi.add(
            name = name.value.trim(),
            city = city.value.trim(),
            occupation = occupation.value.trim(),
            relationship = relationship.value.trim(),
            source = source.value.trim(),
            sourceUrl = sourceUrl.value.trim(),
            confidence = confidence.value,
        )
    }.onSuccess { (matched, saved) ->
        people.value = listOf(saved) + people.value.filter { it.id != saved.id }
        // The filter above drops any earlier entry with the saved id, so a matched person appears
        // once.
        name.value = ""
        city.value = ""
        occupation.value = ""
        relationship.value = ""
        source.value = ""
        sourceUrl.value = ""
        // Unlike the other fields, confidence is sent untrimmed.
        confidence.value = "FIRSTHAND"
        showForm.value = false
        onAction(if (matched) "Matched existing person · contribution added" else "Crowdsourced profile created")
    }.onFailure { onAction(it.message ?: "Couldn't add person") }
    // Cleared after either branch, re-enabling the submit button.
    submitting.value = false
}
