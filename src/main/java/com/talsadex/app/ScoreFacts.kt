/*
 * Emits an entry's health score rows when invoked, using placeholder text for missing values and
 * omitting Updated when blank.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class ScoreFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        // A null score shows the placeholder; a score of 73 reads "73 / 100".
        StateFact("Score", state.stateHealth?.let { "$it / 100" } ?: "Awaiting verified score")
        StateFact("Condition", state.stateHealthBand.ifBlank { "Awaiting verified score" })
        if (state.stateHealthUpdatedAt.isNotBlank()) StateFact("Updated", state.stateHealthUpdatedAt)
    }
}
