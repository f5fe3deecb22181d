package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the submit button: marks the form as submitting and sends it in the background.
fun crowdsourceSubmitClick(
    onAction: (String) -> Unit,
    scope: CoroutineScope,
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
): () -> Unit = {
    submitting.value = true
    scope.launch {
        // submitting is set before launching so the spinner shows at once; submitCrowdPerson
        // clears it after the request succeeds or fails.
        submitCrowdPerson(name, city, occupation, relationship, source, sourceUrl, confidence, people, showForm, submitting, onAction)
    }
}
