/*
 * Keeps a lost-and-found form's Compose state in MutableState holders that the caller owns and
 * passes in; nothing here holds state of its own. Choosing a registry item toggles the id holder
 * and, when an id remains, copies the item's descriptive fields into the form holders. Submitting
 * reads a busy flag and, if it is clear, launches submitLfReport in the given CoroutineScope,
 * handing it every holder and both callbacks unchanged.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Toggles the selected registry item; when one is selected, its fields are copied into the form.
private fun applyItemToForm(
    item: com.talsadex.app.LfRegistryItem,
    id: MutableState<String>,
    label: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>
) {
    // Choosing the item already held deselects it: with id "A7" and item.id "A7" this writes "",
    // while any other current id writes "A7".
    setId(id, if (readText(id) == item.id) "" else item.id)
    // The id is read back after the write, so a blank result leaves the other fields as they were,
    // whether it comes from deselecting or from an item with a blank id.
    if (readText(id).isBlank()) return
    setLabel(label, item.label)
    setCategory(category, item.category)
    setBrand(brand, item.brand)
    setModel(model, item.model)
    setColor(color, item.color)
}

private fun updateSelection(value: String, target: MutableState<String>) {
    // The parameters come value first and target second, the reverse of the call they are
    // forwarded to.
    setSelection(target, value)
}

// Starts the report submission unless one is already in progress.
private fun launchSubmit(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    message: MutableState<String>,
    kind: String,
    userId: String,
    selectedId: MutableState<String>,
    id: MutableState<String>,
    label: MutableState<String>,
    category: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    color: MutableState<String>,
    details: MutableState<String>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactEmail: MutableState<String>,
    secondaryName: MutableState<String>,
    secondaryPhone: MutableState<String>,
    secondaryEmail: MutableState<String>,
    notes: MutableState<String>,
    onResult: (String) -> Unit,
    onClose: () -> Unit
) {
    // The flag is only read here, on the calling thread before the coroutine starts; this function
    // never sets it.
    if (readFlag(submitting)) return
    scope.launch {
        submitLfReport(
            submitting = submitting,
            message = message,
            kind = kind,
            userId = userId,
            selectedId = selectedId,
            id = id,
            label = label,
            category = category,
            brand = brand,
            model = model,
            color = color,
            details = details,
            contactName = contactName,
            contactPhone = contactPhone,
            contactEmail = contactEmail,
            secondaryName = secondaryName,
            secondaryPhone = secondaryPhone,
            secondaryEmail = secondaryEmail,
            notes = notes,
            onResult = onResult,
            onClose = onClose
        )
    }
}
