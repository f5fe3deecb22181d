/*
 * Shows one participation screen, chosen by its title, for the session's username.
 * ParticipationContent owns the loading, error, data, draft and submitting state holders. It has
 * reloadParticipationContent fill them once on entry, then filters the loaded record down to the
 * title's type, using participationTypeFor and, for duty titles, dutyTypeFor. Petitions and
 * Proposals get a draft box and a list of their own submissions. Every other title lists its items
 * as cards, and each card shows either the stored response or a note field with a respond button.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns a screen title into the type string that items and submissions are stored under. Any other
 * title, including every duty title, falls to "COMPULSORY", so "Jury Service" gives "COMPULSORY".
 */
internal fun participationTypeFor(title: String): String = when (title) {
    "Petitions" -> "PETITION"
    "Selections" -> "SELECTION"
    "Proposals" -> "PROPOSAL"
    "Public Decisions" -> "PUBLIC_DECISION"
    else -> "COMPULSORY"
}

/**
 * Null means no duty filter is applied. The five duty titles narrow COMPULSORY items to one
 * dutyType, while any other title, such as "Selections", keeps all items of its type.
 */
private fun dutyTypeFor(title: String): String? = when (title) {
    "Witness Duty" -> "WITNESS_DUTY"
    "Census Duty" -> "CENSUS_DUTY"
    "Jury Service" -> "JURY_SERVICE"
    "National Service" -> "NATIONAL_SERVICE"
    "Emergency Duty" -> "EMERGENCY_DUTY"
    else -> null
}

/**
 * Returns at once after starting a coroutine in the given scope, and writes its result only
 * through the passed state holders.
 */
internal fun reloadParticipationContent(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    username: String,
    data: MutableState<CitizenParticipationData?>,
) {
    scope.launch {
        // The old error is cleared before the call, so a banner from an earlier failure disappears
        // while the new load runs.
        loading.value = true
        error.value = null
        // On failure, data is left as it was, so content from the last good load stays on screen
        // under the error banner. A failure with a null message gets the fixed fallback text.
        runCatching { CitizenStateApi.participation(username) }
            .onSuccess { data.value = it }
            .onFailure { error.value = it.message ?: "Could not load participation records" }
        // Runs after either outcome, so the spinner never stays on after a finished call.
        loading.value = false
    }
}

@Composable
fun ParticipationContent(
    title: String,
    onAction: (String) -> Unit,
) {
    // A blank value read for "username" falls back to the current session's username.
    val sessionUsername = rememberBiodataValue("username", CitizenAccountSession.currentUsername()).ifBlank {
        CitizenAccountSession.currentUsername()
    }
    val scope = rememberCoroutineScope()
    // The state holders themselves go to the submit and respond helpers, which reload after a
    // success.
    val dataState = remember { mutableStateOf<CitizenParticipationData?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val draftState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    val data by dataState
    val loading by loadingState
    val error by errorState
    var draft by draftState
    var submitting by submittingState

    fun reload() = reloadParticipationContent(scope, loadingState, errorState, sessionUsername, dataState)
    // Keyed on the username, so the record loads on first composition and again whenever the
    // resolved username changes.
    LaunchedEffect(sessionUsername) { reload() }

    Column(Modifier.fillMaxWidth()) {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Subtitle for the screen. Every duty title and any unknown title take the else text.
        Text(
            when (title) {
                "Petitions" -> "Requests you have submitted to the public petition system."
                "Selections" -> "Selections currently open to your account."
                "Proposals" -> "Ideas you have formally submitted for consideration."
                "Public Decisions" -> "Public matters currently requiring your response."
                else -> "Your current compulsory civic obligations."
            },
            color = Color(0xFF667085),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))

        // Only these two titles accept new text; the others respond to existing items instead.
        if (title == "Petitions" || title == "Proposals") {
            TalsadexTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (title == "Petitions") "Petition request" else "Proposal") },
                supportingText = { Text("Keep it clear and concise.") },
                minLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // `submitting` is set before the coroutine starts, so the button disables on the same
            // click and a second tap cannot send the draft twice. It is cleared only by
            // submitParticipationContent.
            Button(
                onClick = {
                    submitting = true
                    scope.launch {
                        // Receives the draft and submitting holders themselves rather than their
                        // values, so the helper can clear or reset them after the call.
                        submitParticipationContent(sessionUsername, title, draftState, onAction, scope, loadingState, errorState, dataState, submittingState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = draft.isNotBlank() && !submitting,
            ) {
                // While submitting, a small spinner replaces the icon and "Submit" label inside
                // the disabled button.
                if (submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else {
                    Icon(Icons.Default.Send, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(7.dp))
                    Text("Submit")
                }
            }
            Spacer(Modifier.height(22.dp))
        }

        // Until the first load finishes, only the progress bar is shown.
        if (loading && data == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // Skips the banner and list on the first load only. Later reloads keep the old list
            // visible without any progress bar, because data is then no longer null.
            return@Column
        }
        // Placed before the list, so a failed reload shows this banner above the previously loaded
        // data.
        error?.let {
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                Text(it, Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
        }

        data?.let { loaded ->
            if (title == "Petitions" || title == "Proposals") {
                // For example, "Proposals" keeps only submissions whose type is "PROPOSAL".
                val submissions = loaded.submissions.filter { it.type == participationTypeFor(title) }
                Text("YOUR SUBMISSIONS", color = Color(0xFF667085), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Lower-cases the title into the message, giving "No petitions submitted yet.".
                if (submissions.isEmpty()) EmptyParticipation("No ${title.lowercase()} submitted yet.")
                else submissions.forEach { SubmissionCard(it) }
            } else {
                val type = participationTypeFor(title)
                val duty = dutyTypeFor(title)
                // For "Jury Service", an item must have type "COMPULSORY" and dutyType
                // "JURY_SERVICE". For "Selections", duty is null, so every "SELECTION" item
                // passes.
                val items = loaded.items.filter { it.type == type && (duty == null || it.dutyType == duty) }
                // Looks up each item's response by id. If two responses share an itemId,
                // associateBy keeps the last one.
                val responses = loaded.responses.associateBy { it.itemId }
                if (items.isEmpty()) {
                    // Duty titles read as obligations, for example "No active jury service
                    // obligations.", while the other item screens get a generic message.
                    EmptyParticipation(if (type == "COMPULSORY") "No active ${title.lowercase()} obligations." else "Nothing is open for you right now.")
                } else {
                    items.forEach { item ->
                        ParticipationItemCard(
                            item = item,
                            response = responses[item.id],
                            onRespond = { value, note ->
                                scope.launch {
                                    // Gets the same state holders as a reload, so the helper can
                                    // refresh this list after a response is stored.
                                    respondParticipationContent(sessionUsername, item, value, note, onAction, scope, loadingState, errorState, dataState)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Muted placeholder row shared by every empty list on this screen.
 */
@Composable
private fun EmptyParticipation(text: String) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF7F8FA)) {
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Inbox, null, tint = Color(0xFF98A2B3))
            Spacer(Modifier.width(10.dp))
            Text(text, color = Color(0xFF667085), fontSize = 13.sp)
        }
    }
}

/**
 * Read-only card for one submission, showing its status, creation time and body.
 */
@Composable
private fun SubmissionCard(submission: CitizenParticipationSubmission) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Underscores become spaces, so "UNDER_REVIEW" shows as "UNDER REVIEW".
                Text(submission.status.replace("_", " "), color = Color(0xFF1266E9), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The timestamp is shown exactly as received, with no formatting.
                Text(submission.createdAt, color = Color(0xFF98A2B3), fontSize = 10.sp)
            }
            Spacer(Modifier.height(7.dp))
            Text(submission.body, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Card for one item. onRespond gets the response value followed by the trimmed note.
 */
@Composable
private fun ParticipationItemCard(
    item: CitizenParticipationItem,
    response: CitizenParticipationResponse?,
    onRespond: (String, String) -> Unit,
) {
    // Keyed on item.id, so the note resets when the card is shown for a different item. It starts
    // from any stored note, though the field only appears when there is no response.
    var note by remember(item.id) { mutableStateOf(response?.note ?: "") }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selections get a ballot icon; every other item type gets a check mark.
                Icon(if (item.type == "SELECTION") Icons.Default.HowToVote else Icons.Default.CheckCircle, null, tint = Color(0xFF1266E9))
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The summary line is left out entirely when it is blank.
                    if (item.summary.isNotBlank()) Text(item.summary, color = Color(0xFF667085), fontSize = 12.sp)
                }
                Text(item.status, color = Color(0xFF1266E9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            // Once a response exists, the card becomes read-only and shows the stored value and
            // note instead of the input.
            if (response != null) {
                Spacer(Modifier.height(10.dp))
                Text("Your response · ${response.value}", color = Color(0xFF039855), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (response.note.isNotBlank()) Text(response.note, color = Color(0xFF667085), fontSize = 12.sp)
            } else {
                Spacer(Modifier.height(12.dp))
                TalsadexTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Note (optional)") }, minLines = 2)
                Spacer(Modifier.height(8.dp))
                // Compulsory items send "ACKNOWLEDGED" and all other types send "SUBMITTED". The
                // note is trimmed, so a whitespace-only note is sent as an empty string.
                Button(
                    onClick = { onRespond(if (item.type == "COMPULSORY") "ACKNOWLEDGED" else "SUBMITTED", note.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                ) { ParticipationSubmitLabel(item)(this) }
            }
        }
    }
}
