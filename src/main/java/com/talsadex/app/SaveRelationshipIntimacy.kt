/*
 * Proposes an intimacy exception for a group's process, trimming the label and detail before
 * sending. On success it closes the editor and clears the label and detail, keeping the type and
 * scope, then calls onSaved.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

suspend fun saveRelationshipIntimacy(
    busy: MutableState<Boolean>,
    username: String,
    group: CitizenRelationshipContributionGroup,
    intimacyType: MutableState<String>,
    intimacyLabel: MutableState<String>,
    intimacyDetail: MutableState<String>,
    intimacyScope: MutableState<String>,
    onSaved: () -> Unit,
    intimacyEditorOpen: MutableState<Boolean>,
    onError: (String?) -> Unit
) {
    busy.value = true
    runCatching {
        CitizenStateApi.proposeRelationshipIntimacyException(
            username,
            group.processId,
            intimacyType.value,
            intimacyLabel.value.trim(),
            intimacyDetail.value.trim(),
            intimacyScope.value
        )
    }.onSuccess {
        intimacyEditorOpen.value = false
        intimacyLabel.value = ""
        intimacyDetail.value = ""
        onSaved()
    }.onFailure {
        onError(it.message)
    }
    // This runs after either outcome, so a failed request does not leave busy set.
    busy.value = false
}
