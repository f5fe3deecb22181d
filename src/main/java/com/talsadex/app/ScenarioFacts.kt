/*
 * Emits an entry's scenario, transition mandate and financial status as StateFact rows; blank
 * scenario text falls back to a placeholder, and both statuses go through verifiedStatus.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class ScenarioFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        StateFact("Scenario", state.currentScenario.ifBlank { "Awaiting verified assessment" })
        StateFact("Transition mandate", verifiedStatus(state.transitionMandateStatus))
        StateFact("Financial status", verifiedStatus(state.financialStatus))
    }
}
