/*
 * Labels the add button, showing a saving text while the shared working flag is true.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.AddBusinessButtonLabel(
    working: MutableState<Boolean>
) {
    Text(if (working.value) "Saving…" else "Add business & check in")
}
