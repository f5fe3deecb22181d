/*
 * Shows the submit button text, which switches to a progress label while the submitting flag is
 * true.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ResidenceSubmitLabel(submitting: MutableState<Boolean>) {
    Text(if (submitting.value) "Submitting…" else "Add residence")
}
