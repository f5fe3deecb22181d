package com.talsadex.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Sends the Report tab's form. The receipt is saved under "receipt", where the Profile tab reads
 * it to track the report; title and description are cleared on success.
 */
suspend fun submitFoodWaterReport(
    msgState: MutableState<String?>,
    typeState: MutableState<String>,
    titleState: MutableState<String>,
    descState: MutableState<String>,
    placeState: MutableState<String>,
    prefs: SharedPreferences,
    onDone: () -> Unit,
) {
    msgState.value = "Submitting…"
    runCatching { CitizenFoodWaterApi.report(typeState.value, titleState.value, descState.value, placeState.value) }
        .onSuccess {
            val receipt = it.optString("receipt")
            prefs.edit().putString("receipt", receipt).apply()
            msgState.value = "Report received · Receipt $receipt"
            titleState.value = ""
            descState.value = ""
            onDone()
        }
        .onFailure { msgState.value = it.message }
}
