/*
 * Deletes the stored palm enrollment while busy is raised. On success the returned state replaces
 * status, the confirmation flag drops and the error clears. A failure only sets the error text.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

/** Remove the stored palm enrollment after the deletion is confirmed. */
private class DeletePalmAction(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<PalmState?>,
    private val confirmDelete: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        busy.value = true
        runCatching { PalmApi.remove() }
            .onSuccess {
                status.value = it
                confirmDelete.value = false
                error.value = ""
            }
            .onFailure { error.value = it.message ?: "Deletion failed" }
        // runCatching catches every Throwable, so busy is reset after success and failure alike.
        busy.value = false
    }
}
