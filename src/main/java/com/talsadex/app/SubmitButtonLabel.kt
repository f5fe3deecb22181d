/*
 * Shows the submit label, switching to progress text while submitCostReport holds busy true.
 */
package com.talsadex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SubmitButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Submitting…" else "Submit report")
}
