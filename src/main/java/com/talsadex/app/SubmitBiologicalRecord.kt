/*
 * Sends a biological family record through FamilyApi.addBiological with name and birth date
 * trimmed, then writes the outcome into caller-owned state: on success it stores the payload,
 * clears name, birth date and amount, and calls onAction; on failure it sets error.
 */
package com.talsadex.app

internal suspend fun submitBiologicalRecord(
    scope: String,
    name: androidx.compose.runtime.MutableState<String>,
    birthDate: androidx.compose.runtime.MutableState<String>,
    amount: androidx.compose.runtime.MutableState<String>,
    currency: androidx.compose.runtime.MutableState<String>,
    onAction: (String) -> Unit,
    payload: androidx.compose.runtime.MutableState<FamilyPayload?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // runCatching turns a thrown exception into a failed result, so busy is reset on both paths.
    val result = runCatching {
        FamilyApi.addBiological(
            scope,
            name.value.trim(),
            birthDate.value.trim(),
            amount.value,
            currency.value,
        )
    }
    result.onSuccess {
        payload.value = it
        name.value = ""
        birthDate.value = ""
        amount.value = ""
        onAction("Family record added")
    }
    result.onFailure { error.value = it.message }
    busy.value = false
}
