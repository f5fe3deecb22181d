/*
 * Renders one pending profile connection invite as a card showing the sender's name, a readable
 * connection type, and Accept and Decline buttons. Both buttons share one busy marker, busyId,
 * where 0 means idle, so only one response can be in flight across every row given the same state.
 * The response is sent on the IO dispatcher. On success the invite is dropped from the shared
 * inbox list and the error is cleared; on failure the exception message is stored for the caller
 * to show.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns busyId, inbox and error and passes the same instances to each row. invite.id
 * must be nonzero, because an id of 0 would leave busyId looking idle while a request runs.
 */
@Composable
internal fun ProfileConnectionInviteRow(
    invite: ProfileConnectionInvite,
    onOpenProfile: (String, String) -> Unit,
    scope: CoroutineScope,
    busyId: MutableLongState,
    inbox: MutableState<List<ProfileConnectionInvite>>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            invite.name,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            modifier = Modifier.clickable { onOpenProfile(invite.username, invite.name) },
        )
        // For "OTHER" the free-text other field is shown with underscores turned into spaces, so
        // "WORK_FRIEND" becomes "Work friend". Any other type is lowercased and capitalised, so
        // "FAMILY" becomes "Family".
        Text(
            if (invite.type == "OTHER") invite.other.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
            else invite.type.lowercase().replaceFirstChar { it.uppercase() },
            color = Color(0xFF667085),
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The early return blocks a second tap that lands before recomposition has disabled
            // the button.
            Button(
                onClick = {
                    if (busyId.longValue != 0L) return@Button
                    busyId.longValue = invite.id
                    scope.launch {
                        runCatching { withContext(Dispatchers.IO) { sendInviteResponse(invite, "ACCEPT") } }
                            .onSuccess {
                                // Filtering by id, not by object, removes the invite even if the
                                // list was replaced with new copies while the request ran.
                                inbox.value = inbox.value.filterNot { item -> item.id == invite.id }
                                error.value = null
                            }
                            .onFailure { error.value = it.message ?: "Could not respond" }
                        // This reset runs after either outcome, because runCatching has already
                        // caught the failure. Without it every row's buttons would stay disabled.
                        busyId.longValue = 0L
                    }
                },
                enabled = busyId.longValue == 0L,
                modifier = Modifier.weight(1f),
            ) { Text("Accept") }
            // Follows the same flow as Accept, but sends "DECLINE".
            OutlinedButton(
                onClick = {
                    if (busyId.longValue != 0L) return@OutlinedButton
                    busyId.longValue = invite.id
                    scope.launch {
                        runCatching { withContext(Dispatchers.IO) { sendInviteResponse(invite, "DECLINE") } }
                            .onSuccess {
                                inbox.value = inbox.value.filterNot { item -> item.id == invite.id }
                                error.value = null
                            }
                            .onFailure { error.value = it.message ?: "Could not respond" }
                        busyId.longValue = 0L
                    }
                },
                enabled = busyId.longValue == 0L,
                modifier = Modifier.weight(1f),
            ) { Text("Decline") }
        }
    }
}
