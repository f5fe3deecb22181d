/*
 * Draws a connect button's icon and label from the shared connection state, adding a connection
 * description built from type, other and options once active.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ConnectButtonContent(
    state: MutableState<ProfileConnectionState>,
    options: MutableState<ProfileConnectionOptions>
) {
    // Only a status of exactly "NONE" gets PersonAdd; every other status, unknown ones included,
    // shows People.
    Icon(
        if (state.value.status == "NONE") Icons.Default.PersonAdd else Icons.Default.People,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(7.dp))
    // For example, PENDING with direction OUTGOING reads "Request sent"; any status other than
    // ACTIVE or PENDING falls back to "Connect".
    Text(
        when (state.value.status) {
            "ACTIVE" -> "Connected · " + connectionDisplay(state.value.type, state.value.other, options.value)
            "PENDING" -> if (state.value.direction == "INCOMING") "Respond to connection" else "Request sent"
            else -> "Connect"
        }
    )
}
