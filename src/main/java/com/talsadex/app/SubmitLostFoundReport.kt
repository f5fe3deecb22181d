/*
 * Runs one lost/found report submission from UI state: it sets busy, clears the message and passes
 * the current value of every field to LostFoundApi.report. On success it shows status and case id,
 * sends an action label to onAction, clears some fields and calls done. On failure it shows the
 * exception message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun submitLostFoundReport(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    username: String,
    type: String,
    registryId: MutableState<String>,
    name: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    description: MutableState<String>,
    location: MutableState<String>,
    eventAt: MutableState<String>,
    custodian: MutableState<String>,
    petState: MutableState<String>,
    sensitive: MutableState<String>,
    proof: MutableState<String>,
    reward: MutableState<String>,
    currency: MutableState<String>,
    onAction: (String) -> Unit,
    done: () -> Unit,
) {
    busy.value = true
    message.value = null
    runCatching {
        LostFoundApi.report(
            username,
            type,
            registryId.value,
            name.value,
            category.value,
            brand.value,
            model.value,
            color.value,
            description.value,
            location.value,
            eventAt.value,
            custodian.value,
            petState.value,
            sensitive.value,
            proof.value,
            reward.value,
            currency.value,
        )
    }.onSuccess { r ->
        message.value = "${r.optString("status")} · Case ${r.optString("caseId")}"
        // Any type other than "LOST", including lowercase "lost", gets the found label.
        onAction(if (type == "LOST") "Lost report filed" else "Found report filed")
        // Only name, description, location and proof are cleared here; the other fields keep their
        // values.
        name.value = ""
        description.value = ""
        location.value = ""
        proof.value = ""
        done()
    }.onFailure {
        message.value = "Error · ${it.message}"
    }
    // Reached after either branch, so busy returns to false whether the report succeeded or
    // failed.
    busy.value = false
}
