/*
 * Emits status-data rows for an entry; a blank status becomes "UNVERIFIED" before prettyStatus
 * formats it, and the source row appears only when set.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class StatusDataFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        StateFact("Status data", prettyStatus(state.statusDataState.ifBlank { "UNVERIFIED" }))
        StateFact("Name registry", state.nameRegistryVersion)
        if (state.statusSource.isNotBlank()) StateFact("Status source", state.statusSource)
    }
}
