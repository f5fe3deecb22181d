/*
 * Enrolls the user in the state health plan and reports success or the error message; only success
 * increments the reload counter.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState

internal suspend fun enrollStateHealthPlan(username: String, onAction: (String) -> Unit, reload: MutableIntState) {
    runCatching { CitizenStateApi.enrollStateHealthPlan(username) }.onSuccess {
        onAction("State health coverage activated"); reload.intValue++
    }.onFailure { onAction(it.message ?: "Enrollment failed") }
}
