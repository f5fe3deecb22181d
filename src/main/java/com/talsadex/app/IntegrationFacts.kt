/*
 * Emits an entry's integration facts as four StateFact rows when invoked, substituting placeholder
 * text for any unset value.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class IntegrationFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        // A null ciLevel shows "Not yet assessed"; otherwise level 2 with a blank label reads
        // "CI-2 · Configured".
        StateFact("Integration level", state.ciLevel?.let { "CI-$it · ${state.ciLabel.ifBlank { "Configured" }}" } ?: "Not yet assessed")
        StateFact("Current presence", state.currentPresence.ifBlank { "Not yet verified" })
        StateFact("Readiness", verifiedStatus(state.readinessStatus))
        StateFact("Next stage", state.nextStage.ifBlank { "Awaiting verified assessment" })
    }
}
