/*
 * Labels the send-connection button, showing "Sending…" while the shared busy flag is true and the
 * request text otherwise.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SendButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Sending…" else "Send connection request")
}
