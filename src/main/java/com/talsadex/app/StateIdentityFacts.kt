/*
 * Emits six identity rows for an entry, passing each field to StateFact unchanged, with no
 * placeholder or formatting even when a field is blank.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

internal class StateIdentityFacts(private val state: CitizenStateDirectoryEntry) {
    @Composable operator fun invoke() {
        StateFact("State ID", state.stateId)
        StateFact("Primary animal", state.primaryAnimal)
        StateFact("Taxonomic group", state.taxonomicGroup)
        StateFact("Region", state.region)
        StateFact("Recognition set", state.recognitionSet)
        StateFact("Naming confidence", state.confidence)
    }
}
