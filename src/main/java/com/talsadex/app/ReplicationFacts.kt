/*
 * Emits replication and independence statuses through prettyStatus, then adds a State instance row
 * only when that id is non-blank.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class ReplicationFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        StateFact("Replication", prettyStatus(state.replicationState))
        StateFact("Independence", prettyStatus(state.independenceState))
        if (state.replicationInstanceId.isNotBlank()) StateFact("State instance", state.replicationInstanceId)
    }
}
