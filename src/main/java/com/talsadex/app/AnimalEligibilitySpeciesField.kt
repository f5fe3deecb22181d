/*
 * Supplies the lazy-list item for the species entry: a full-width text field that writes each edit
 * straight back into the caller-owned species state and shows whatever that state holds.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Species `TalsadexTextField` in the eligibility form. */
class AnimalEligibilitySpeciesField(
    private val species: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // Text is stored verbatim, so leading or trailing spaces stay in the value.
        TalsadexTextField(
            value = species.value,
            onValueChange = { species.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Species") },
        )
    }
}
