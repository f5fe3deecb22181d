/*
 * Shows a two-tab screen for choosing a code family and branch and for editing charity text,
 * loading and saving through CitizenCodeCharityApi for the resolved username. The top-level screen
 * owns the loaded data, the error message and a busy flag. Each tab gets a snapshot of the data
 * and a save callback. The callback launches a coroutine, replaces the data with the server's
 * response and reports "code_charity_saved" through onAction. CodeTab builds its pickers from
 * SelectField, which opens a SelectionDialog.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CodeCharityJourneyScreen(onAction: (String) -> Unit) {
    // Falls back to the session username when the stored value is blank. If both are blank, reload
    // returns at once and the progress bar stays on screen.
    val username = rememberBiodataValue("username", "")
        .ifBlank { CitizenAccountSession.currentUsername() }
    val scope = rememberCoroutineScope()
    // Tab index: 0 is Code and 1 is Charity.
    var tab by remember { mutableIntStateOf(0) }
    // Stays null until the first successful load or save. The when block below treats null as "not
    // loaded yet".
    var data by remember { mutableStateOf<JourneyCodeCharityData?>(null) }
    // Kept separate from data so that a failed save can show a message above the tabs without
    // hiding content that is already loaded.
    var error by remember { mutableStateOf<String?>(null) }
    // Set while a save runs, which disables both Save buttons.
    var busy by remember { mutableStateOf(false) }

    // Reloads the data and clears any old error on success. CancellationException is rethrown so
    // that a cancelled load, after a username change or leaving the screen, is not shown as an
    // error.
    suspend fun reload() {
        if (username.isBlank()) return
        runCatching { CitizenCodeCharityApi.get(username) }
            .onSuccess {
                data = it
                error = null
            }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Unable to load Code & Charity" }
    }

    // Keyed on username, so a new username cancels the running load and starts another.
    LaunchedEffect(username) { reload() }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PrimaryTabRow(selectedTabIndex = tab, containerColor = Color.White) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Code") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Charity") })
        }
        when {
            // Nothing loaded and no failure yet means the first load is still running.
            data == null && error == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The first load failed and there is nothing to show, so the error fills the screen
            // with a Retry button that calls reload again.
            error != null && data == null -> Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(error ?: "", color = Color(0xffb42318), fontSize = 13.sp)
                OutlinedButton(onClick = { scope.launch { reload() } }) { Text("Retry") }
            }
            else -> {
                // Reaching this branch means data is non-null, because both data == null cases are
                // handled above; the data!! calls below rely on that. An error here comes from a
                // failed save or reload while data already exists.
                error?.let { Text(it, color = Color(0xffb42318), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                if (tab == 0) {
                    val current = data!!
                    CodeTab(current, busy) { parentFamily, codeBranch ->
                        scope.launch {
                            // busy is reset after runCatching whichever way the call ends, so a
                            // failed save enables the button again.
                            busy = true
                            runCatching { CitizenCodeCharityApi.setCode(username, parentFamily, codeBranch) }
                                .onSuccess {
                                    data = it
                                    error = null
                                    // Reported only when the save succeeds; on failure the message
                                    // shows in the banner and the old data stays.
                                    onAction("code_charity_saved")
                                }
                                .onFailure { error = it.message ?: "Unable to save Code & Charity" }
                            busy = false
                        }
                    }
                } else {
                    val current = data!!
                    CharityTab(current.profile, busy) { charityCurrent, charityGoal ->
                        scope.launch {
                            busy = true
                            runCatching { CitizenCodeCharityApi.setCharity(username, charityCurrent, charityGoal) }
                                .onSuccess {
                                    data = it
                                    error = null
                                    onAction("code_charity_saved")
                                }
                                .onFailure { error = it.message ?: "Unable to save Code & Charity" }
                            busy = false
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeTab(data: JourneyCodeCharityData, busy: Boolean, onSave: (String, String) -> Unit) {
    // Keyed on the server's value, so a new profile returned by a save resets the selection. While
    // the profile is unchanged, the user's unsaved choice survives recomposition.
    var parentFamily by remember(data.profile.parentFamily) { mutableStateOf(data.profile.parentFamily) }
    var codeBranch by remember(data.profile.codeBranch) { mutableStateOf(data.profile.codeBranch) }
    var showParents by remember { mutableStateOf(false) }
    var showBranches by remember { mutableStateOf(false) }
    // Looks up the chosen names in the loaded list. branch is null when codeBranch is blank or not
    // in the family, and then the detail card below is hidden.
    val family = data.families.firstOrNull { it.parentFamily == parentFamily }
    val branch = family?.branches?.firstOrNull { it.code == codeBranch }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Choose code", color = Color(0xff667085), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        SelectField("Code", parentFamily.ifBlank { "Choose code" }) { showParents = true }
        // Disabled until a code is chosen, because the branch list comes from the chosen family.
        SelectField("Branch", codeBranch.ifBlank { if (parentFamily.isBlank()) "Choose code first" else "Choose branch" }, enabled = parentFamily.isNotBlank()) { showBranches = true }
        if (branch != null) Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xfff7f8fa)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$parentFamily → ${branch.code}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (branch.meaning.isNotBlank()) Text(branch.meaning, color = Color(0xff344054), fontSize = 13.sp)
                if (branch.practices.isNotBlank()) {
                    Text("Typical practices", color = Color(0xff667085), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(branch.practices, color = Color(0xff475467), fontSize = 12.sp)
                }
            }
        }
        // Both code and branch must be non-blank and no save may be running.
        Button(onClick = { onSave(parentFamily, codeBranch) }, enabled = !busy && parentFamily.isNotBlank() && codeBranch.isNotBlank(), modifier = Modifier.align(Alignment.End)) { Text(if (busy) "Saving…" else "Save") }
    }
    // Picking a code clears the branch, since branches belong to one family. For example,
    // switching from one family to another leaves codeBranch blank, and Save stays disabled until
    // a new branch is picked.
    if (showParents) SelectionDialog("Choose code", data.families.map { it.parentFamily }, { showParents = false }) { parentFamily = it; codeBranch = ""; showParents = false }
    // Opens only when the current parentFamily matches a loaded family, because the options come
    // from that family's branches.
    if (showBranches && family != null) SelectionDialog(family.parentFamily, family.branches.map { it.code }, { showBranches = false }) { codeBranch = it; showBranches = false }
}

@Composable
private fun CharityTab(profile: JourneyCodeCharityProfile, busy: Boolean, onSave: (String, String) -> Unit) {
    // Same keyed remember as in CodeTab: edits are kept until the server returns different values.
    var current by remember(profile.charityCurrent) { mutableStateOf(profile.charityCurrent) }
    var goal by remember(profile.charityGoal) { mutableStateOf(profile.charityGoal) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        TalsadexTextField(current, { current = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Current Charity") }, minLines = 2)
        TalsadexTextField(goal, { goal = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Charity Goal") }, minLines = 2)
        // Only busy gates this button, so blank fields can be saved.
        Button(onClick = { onSave(current, goal) }, enabled = !busy, modifier = Modifier.align(Alignment.End)) { Text(if (busy) "Saving…" else "Save") }
    }
}

@Composable
private fun SelectField(label: String, value: String, enabled: Boolean = true, onClick: () -> Unit) {
    // clickable(enabled = false) ignores taps, and the lighter fill and grey text show the
    // disabled state.
    Surface(modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick), shape = RoundedCornerShape(14.dp), color = if (enabled) Color.White else Color(0xfff7f8fa), border = BorderStroke(1.dp, Color(0xffd0d5dd))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = Color(0xff667085), fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Text(value, color = if (enabled) Color(0xff101828) else Color(0xff98a2b3), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
            Icon(Icons.Default.KeyboardArrowDown, null, tint = Color(0xff667085))
        }
    }
}

@Composable
private fun SelectionDialog(title: String, values: List<String>, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // Both an outside tap and Close call onDismiss. Choosing a value only calls onSelect, so
    // callers must hide the dialog in that callback, as CodeTab does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(title) },
        text = {
            LazyColumn(modifier = androidx.compose.ui.Modifier.heightIn(max = 430.dp)) {
                // Each value is its own LazyColumn key, so the list must not hold duplicate
                // strings. The height cap above makes long lists scroll inside the dialog.
                items(values, key = { it }) { value ->
                    Text(
                        value,
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(value) }
                            .padding(vertical = 12.dp)
                    )
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }
    )
}
