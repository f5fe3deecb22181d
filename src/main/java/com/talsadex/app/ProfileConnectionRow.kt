/*
 * Shows one connection entry as a card with a clickable name, an optional required marker, a type
 * label and connect and disconnect buttons. A button press runs performRequest on the IO
 * dispatcher inside the caller's scope. busy, count, limit, revision and error belong to the
 * caller, so rows given the same state objects share one in-flight slot. On success revision goes
 * up and error is cleared, and on failure the exception message goes into error.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

@Composable
private fun ProfileConnectionRow(
    person: ProfileConnectionEntry,
    onOpenProfile: (String, String) -> Unit,
    requiredUsers: Set<String>,
    scope: CoroutineScope,
    busy: MutableLongState,
    count: MutableIntState,
    limit: MutableIntState,
    revision: MutableIntState,
    error: MutableState<String?>
) {
    // Runs one request at a time; busy holds the id of the entry being processed.
    fun respond(action: String) {
        // 0L marks idle, so a second press while a request is running is ignored.
        if (busy.longValue != 0L) return
        busy.longValue = person.id
        scope.launch {
            // runCatching catches any exception from performRequest, so busy is still reset to 0L
            // afterwards.
            runCatching {
                withContext(Dispatchers.IO) {
                    performRequest(person, action)
                }
            }.onSuccess {
                // Raising revision, for example from 3 to 4, tells readers of that state that the
                // request finished.
                revision.intValue += 1
                error.value = null
            }.onFailure {
                error.value = it.message
            }
            busy.longValue = 0L
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = person.name,
                modifier = Modifier.weight(1f).clickable(
                    onClick = remember(onOpenProfile, person) {
                        // Remembered per callback and person, so the click handler keeps the same
                        // instance across recompositions.
                        ProfileOpenAction(onOpenProfile, person)
                    }
                ),
                fontWeight = FontWeight.SemiBold
            )
            // Only the username is lowercased, so requiredUsers must already hold lowercase names
            // to match.
            if (person.username.lowercase() in requiredUsers) {
                Text(text = "* Required", color = Color(0xFF667085), fontSize = 12.sp)
            }
        }
        Text(text = connectionTypeLabel(person.type, person.other), color = Color(0xFF667085), fontSize = 12.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Connect needs an idle slot and count below limit, so count 5 with limit 5 disables
            // it while disconnect stays enabled.
            Button(onClick = remember(person, scope) {
                { respond("connect") }
            }, modifier = Modifier.weight(1f), enabled = busy.longValue == 0L && count.intValue < limit.intValue) {
                ConnectLabel()
            }
            OutlinedButton(
                onClick = remember(person, scope) {
                    { respond("disconnect") }
                },
                modifier = Modifier.weight(1f),
                enabled = busy.longValue == 0L
            ) {
                DisconnectLabel()
            }
        }
    }
}
