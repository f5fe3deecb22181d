/*
 * Emits an entry's government facts as StateFact rows when invoked, with both statuses formatted
 * through verifiedStatus.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class GovernmentFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        // A blank name falls back to placeholder text, so this row is always shown.
        StateFact("Government", state.governmentName.ifBlank { "Awaiting verified source" })
        StateFact("Government status", verifiedStatus(state.governmentStatus))
        StateFact("Public mandate", verifiedStatus(state.publicMandateStatus))
    }
}
