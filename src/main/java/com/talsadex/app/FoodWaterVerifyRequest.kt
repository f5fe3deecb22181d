/*
 * Looks up q through CitizenFoodWaterApi.verify. On success it stores the JSONObject in result and
 * clears state. On failure state gets the exception's message, which may be null.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun verifyFoodWater(
    state: MutableState<String?>,
    q: MutableState<String>,
    result: MutableState<JSONObject?>,
) {
    state.value = "Checking…"
    runCatching { CitizenFoodWaterApi.verify(q.value) }
        .onSuccess {
            result.value = it
            state.value = null
        }
        .onFailure { state.value = it.message }
}
