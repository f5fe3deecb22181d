/*
 * Supplies the lazy-list item for the required emergency-care capacity entry: a full-width text
 * field bound both ways to a caller-owned string state, so each edit lands in that state directly.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Required emergency-care capacity `TalsadexTextField` in the eligibility form. */
class AnimalEligibilityEmergencyRequiredField(
    private val emergencyRequired: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // The text is stored exactly as typed, with no parsing or checks at this point.
        TalsadexTextField(
            value = emergencyRequired.value,
            onValueChange = { emergencyRequired.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Emergency required") },
        )
    }
}
