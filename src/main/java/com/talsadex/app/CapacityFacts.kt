/*
 * Emits one entry's capacity facts as labelled StateFact rows when the instance is invoked from a
 * composable, with each of the five statuses formatted through prettyStatus.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class CapacityFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        StateFact("State passivity", prettyStatus(state.capacityPassivityStatus))
        StateFact("Preventable suffering", prettyStatus(state.capacitySufferingStatus))
        StateFact("Development / growth failure", prettyStatus(state.capacityGrowthStatus))
        StateFact("Trigger", prettyStatus(state.capacityTriggerStatus))
        StateFact("Intervention", prettyStatus(state.capacityInterventionState))
        // A blank case id hides this row instead of passing an empty value to StateFact.
        if (state.capacityCaseId.isNotBlank()) StateFact("Case", state.capacityCaseId)
    }
}
