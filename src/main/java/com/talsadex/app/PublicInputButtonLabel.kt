/*
 * Shows "Sending…" on the button while the shared busy flag is true, and "Submit" otherwise.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PublicInputButtonLabel(busy: MutableState<Boolean>) {
  Text(if (busy.value) "Sending…" else "Submit")
}
