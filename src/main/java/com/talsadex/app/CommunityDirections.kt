/*
 * Shows a two-section Compose screen where section 0 searches shared guides between two places and
 * section 1 composes a new guide and submits it. Both sections edit the same origin and
 * destination state, so text typed in one section appears in the other.
 * CommunityDirectionsApi.list fills the Find results through reload, and
 * CommunityDirectionsApi.submit sends the Share form. Both calls run on the composition's
 * coroutine scope and set busy for their duration. A successful submit clears the form and returns
 * to Find, keeping its status message instead of triggering a reload.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Screen for finding shared directions between two places and for submitting new
 * step-by-step guides for verification.
 */
@Composable
fun CommunityDirectionsScreen(
    origin: String = "",
    destination: String = "",
    onClose: () -> Unit,
) {
    // Selects the visible section: 0 shows Find and any other value shows Share. Changing it
    // restarts the LaunchedEffect below.
    var section by remember { mutableIntStateOf(0) }
    var originText by remember { mutableStateOf(origin) }
    var destinationText by remember { mutableStateOf(destination) }
    // Travel mode sent with a submission. It always holds one of the four chip values and starts
    // at WALK.
    var mode by remember { mutableStateOf("WALK") }
    var draftStep by remember { mutableStateOf("") }
    // Starts with two empty steps because submitting needs at least two steps of at least five
    // non-blank characters each. Both must be filled before Submit enables.
    val steps = remember { mutableStateListOf("", "") }
    var guides by remember { mutableStateOf<List<CommunityGuide>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // One-shot flag set only after a successful submit. The LaunchedEffect reads it and clears it
    // instead of reloading.
    var keepStatus by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets busy before launching so the Find button disables at once. The query uses the trimmed
    // place names.
    fun reload() {
        busy = true
        scope.launch {
            try {
                guides = CommunityDirectionsApi.list(originText.trim(), destinationText.trim())
                // An empty result is reported as a message. A non-empty one clears any earlier
                // message, including a submit confirmation.
                status = if (guides.isEmpty()) "No shared directions found for these places." else ""
            } catch (e: Throwable) {
                // On failure the previous guides stay listed and only the message changes.
                status = e.message ?: "Unable to load guides"
            }
            // Runs after both the success and the failure path, re-enabling the buttons.
            busy = false
        }
    }

    // Keyed on section, so the list loads on first display and again on every switch back to Find,
    // except the switch made after a successful submit.
    LaunchedEffect(section) {
        if (section == 0) {
            // Because the flag is cleared here, only the first Find display after a submit skips
            // loading; later switches reload again.
            if (keepStatus) keepStatus = false else reload()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                "Community Directions",
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = section == 0,
                onClick = { section = 0 },
                label = { Text("Find") },
            )
            FilterChip(
                selected = section == 1,
                onClick = { section = 1 },
                label = { Text("Share") },
            )
        }

        // Find and Share bind the same originText and destinationText, so these fields show
        // whatever was typed under Share and vice versa.
        if (section == 0) {
            OutlinedTextField(
                value = originText,
                onValueChange = { originText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("From") },
                singleLine = true,
            )
            OutlinedTextField(
                value = destinationText,
                onValueChange = { destinationText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("To") },
                singleLine = true,
            )
            // Searches with the current field text. The button is disabled while any load or
            // submit runs, since both use busy.
            Button(
                onClick = { reload() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Icon(Icons.Default.Search, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Find guide")
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // status is shared with Share, so a submit confirmation or error appears here after
            // returning to Find.
            if (status.isNotBlank()) Text(status, fontSize = 12.sp)
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Guide ids serve as lazy list keys, and Compose requires them to be unique within
                // the list.
                items(guides, key = { it.id }) { guide ->
                    GuideItem(guide)
                }
            }
        } else {
            Text(
                "Write specific instructions from one place to another. Reviewed guides can earn 2 Civic Points (up to 10 per month).",
                fontSize = 12.sp,
            )
            OutlinedTextField(
                value = originText,
                onValueChange = { originText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Starting place") },
                singleLine = true,
            )
            OutlinedTextField(
                value = destinationText,
                onValueChange = { destinationText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Destination") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Labels are title-cased from the value, so TRANSIT shows as Transit, while mode
                // keeps the upper-case value.
                listOf("WALK", "DRIVE", "TRANSIT", "CYCLE").forEach { value ->
                    FilterChip(
                        selected = mode == value,
                        onClick = { mode = value },
                        label = {
                            Text(value.lowercase().replaceFirstChar { it.uppercase() })
                        },
                    )
                }
            }
            // weight(1f) lets the step list take the leftover height, so the status and the Submit
            // button below stay on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each row writes straight into the snapshot list by index, so every edit
                // recomposes the Submit button's enable check.
                items(steps.size) { index ->
                    OutlinedTextField(
                        value = steps[index],
                        onValueChange = { steps[index] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Step ${index + 1}") },
                        minLines = 2,
                    )
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = draftStep,
                            onValueChange = { draftStep = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Add step") },
                            minLines = 2,
                        )
                        // A draft is appended trimmed and only when non-blank. It is not
                        // length-checked here, so adding "Left" (4 characters) keeps Submit
                        // disabled until that step is lengthened.
                        IconButton(
                            onClick = {
                                val clean = draftStep.trim()
                                if (clean.isNotEmpty()) {
                                    steps.add(clean)
                                    draftStep = ""
                                }
                            },
                        ) {
                            Icon(Icons.Default.Add, contentDescription = "Add step")
                        }
                    }
                }
            }
            if (status.isNotBlank()) Text(status, fontSize = 12.sp)
            // Clears the previous status before sending so an old message is not shown beside the
            // new attempt. It enables only when place names have at least three characters after
            // trimming, so "Bus" passes and "Go" does not, and every step has at least five.
            Button(
                onClick = {
                    busy = true
                    status = ""
                    scope.launch {
                        try {
                            // Steps are trimmed on the way out. A blank id in the response, read
                            // with optString, selects the second message below instead of the
                            // approval notice.
                            val id = CommunityDirectionsApi.submit(
                                origin = originText.trim(),
                                destination = destinationText.trim(),
                                mode = mode,
                                steps = steps.map { it.trim() },
                                note = note,
                            ).optString("id").ifBlank { null }
                            status = if (id != null) {
                                "Submitted. An administrator must approve it before it appears."
                            } else {
                                "Instructions saved. Please check your connection."
                            }
                            // Resets steps to the same two empty entries the screen starts with,
                            // ready for the next guide.
                            steps.clear()
                            steps.addAll(listOf("", ""))
                            draftStep = ""
                            // Clearing the places also empties the Find fields, because both
                            // sections bind to the same state.
                            originText = ""
                            destinationText = ""
                            // This switch skips the LaunchedEffect reload once, so this status
                            // stays visible on the Find section.
                            keepStatus = true
                            section = 0
                        } catch (e: Throwable) {
                            // On failure the form is kept, so the user can retry without retyping.
                            status = e.message ?: "The guide could not be submitted."
                        }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy &&
                    originText.trim().length > 2 &&
                    destinationText.trim().length > 2 &&
                    steps.size >= 2 &&
                    steps.all { it.trim().length >= 5 },
            ) {
                Icon(Icons.Default.Route, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(if (busy) "Submitting…" else "Submit for verification")
            }
        }
    }
}
