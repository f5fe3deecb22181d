/*
 * Renders a Cancel text button that hides the eligibility dialog by setting the caller-owned show
 * flag to false, and is disabled while submitting is true.
 */
package com.talsadex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** `TextButton` that dismisses the eligibility dialog; disabled while submitting. */
class AnimalEligibilityDismissButton(
    private val submitting: MutableState<Boolean>,
    private val show: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Reading submitting.value during composition makes the button recompose and re-enable
        // once that flag goes back to false.
        TextButton(
            onClick = { show.value = false },
            enabled = !submitting.value,
            content = { Text("Cancel") },
        )
    }
}
