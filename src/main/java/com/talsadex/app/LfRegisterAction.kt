/*
 * Registers a lost-and-found item from the form's current field values and reports the outcome
 * through onAction.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun registerLfItem(
    username: String,
    label: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    serial: MutableState<String>,
    proof: MutableState<String>,
    showRegister: MutableState<Boolean>,
    onAction: (String) -> Unit,
    done: () -> Unit,
) {
    runCatching {
        LostFoundApi.register(
            username,
            label.value,
            category.value,
            brand.value,
            model.value,
            color.value,
            serial.value,
            proof.value,
        )
    }.onSuccess {
        onAction("Item registered")
        // Hiding the form and clearing the label happen only after a successful call, so a failure
        // leaves everything as typed.
        showRegister.value = false
        // Only the label is reset; the other fields keep their values.
        label.value = ""
        done()
    }.onFailure { e ->
        onAction(e.message ?: "Unable to register")
    }
}
