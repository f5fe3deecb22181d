/*
 * Lets the user pick a Timeline export, preview what it holds, import it, and manage imported
 * history. A document picker passes the chosen URI to GoogleTimelineNative.read on the IO
 * dispatcher, and the preview it returns is shown with its counts and an Import button. Saving
 * goes through GoogleTimelineNative.save, which reports a row count back into the progress state.
 * The reading and importing flags disable the picker button, and importing also disables the
 * delete action. Month choice, deletion and finished imports are reported out through onMonth and
 * onUpdated so the caller can refresh its data.
 */
package com.talsadex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * months fills the month dropdown, and a null selectedMonth is shown as "Recent". onMonth receives
 * null for "Recent", and onUpdated runs after a successful import or a delete-all.
 */
@Composable
fun GoogleTimelineImportPanel(
    months: List<String>,
    selectedMonth: String?,
    onMonth: (String?) -> Unit,
    onUpdated: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reading by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    // Counts rows saved so far, as reported by the save callback, and is divided by the preview's
    // row count for the bar.
    var progress by remember { mutableIntStateOf(0) }
    var preview by remember { mutableStateOf<GoogleTimelinePreview?>(null) }
    var status by remember { mutableStateOf("") }
    var deleteMenu by remember { mutableStateOf(false) }
    var deleteAll by remember { mutableStateOf(false) }
    // OpenDocument yields null when the user backs out of the picker, and nothing changes in that
    // case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            reading = true
            status = ""
            // Clears the old preview and message first, so a stale result never shows beside the
            // new reading spinner.
            preview = null
            // Any exception from read is caught, and its message becomes the status, with fallback
            // text when the message is null.
            runCatching { kotlinx.coroutines.Dispatchers.IO.let { kotlinx.coroutines.withContext(it) { GoogleTimelineNative.read(context, uri) } } }
                .onSuccess { preview = it }
                .onFailure { status = it.message ?: "Could not read this Timeline file." }
            // Runs after both success and failure, so the spinner always stops.
            reading = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = {
                    picker.launch(arrayOf("application/json", "application/zip", "application/octet-stream", "*/*"))
                },
                modifier = Modifier.weight(1f),
                enabled = !reading && !importing,
            ) {
                Icon(Icons.Default.Upload, null, Modifier.size(17.dp))
                Spacer(Modifier.width(6.dp))
                Text("Import Timeline file", fontSize = 12.sp, maxLines = 1)
            }
        }
        if (reading) Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Reading Timeline file…", fontSize = 12.sp)
        }
        // The lambda captures this preview as selected, so Import saves that exact object.
        preview?.let { selected ->
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F8FA), border = BorderStroke(1.dp, Color(0xFFE3E7EE))) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(selected.filename, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text("${selected.visits} visits · ${selected.journeys} journeys", fontSize = 12.sp)
                    // The truncated flag comes from read, and this line only displays it.
                    if (selected.truncated) {
                        Text("Large export: only the first 60,000 supported records are included.", fontSize = 11.sp, color = Color(0xFFB54708))
                    }
                    Text(
                        "Only you can see imported location history.",
                        fontSize = 11.sp,
                        color = Color(0xFF667085),
                    )
                    if (importing) {
                        // The empty check avoids dividing by zero. For example, 1,500 saved of
                        // 6,000 rows gives 0.25. The lambda form reads progress each time the bar
                        // draws.
                        LinearProgressIndicator(
                            progress = {
                                if (selected.rows.isEmpty()) 0f else progress.toFloat() / selected.rows.size
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Importing $progress of ${selected.rows.size}", fontSize = 11.sp)
                    } else Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sets importing before launching, so the button row is replaced by the
                        // progress bar at once and cannot be pressed twice.
                        Button(
                            onClick = {
                                importing = true
                                progress = 0
                                status = ""
                                scope.launch {
                                    kotlin.runCatching {
                                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                            // The callback stores each count save reports into
                                            // progress. The result carries the visits and journeys
                                            // counts used in the success message.
                                            GoogleTimelineNative.save(selected) { progress = it }
                                        }
                                    }.onSuccess {
                                        status = "Imported ${it.visits} places and ${it.journeys} journeys."
                                        preview = null
                                        onUpdated()
                                    }.onFailure {
                                        // A null message leaves status blank, so nothing is shown.
                                        // The preview is still cleared, so the file must be picked
                                        // again.
                                        status = it.message ?: ""
                                        preview = null
                                    }
                                    // Runs after either outcome, which brings back the buttons and
                                    // re-enables the picker and delete.
                                    importing = false
                                }
                            }
                        ) { Text("Import ${selected.rows.size}") }
                        TextButton(onClick = { preview = null }) { Text("Cancel") }
                    }
                }
            }
        }
        // Only messages starting with "No supported" or "Import stopped" are red. Every other
        // status, success included, is grey, so those prefixes must match the text produced
        // elsewhere.
        if (status.isNotBlank()) Text(
            status,
            fontSize = 12.sp,
            color = if (status.startsWith("No supported") || status.startsWith("Import stopped")) Color(0xFFB42318) else Color(0xFF344054),
        )
        // With no months, the whole row is hidden, including the delete button.
        if (months.isNotEmpty()) Row(
            Modifier
                .fillMaxWidth(),
            Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                OutlinedButton({ deleteMenu = true }) {
                    Text(selectedMonth ?: "Recent", fontSize = 12.sp)
                    Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp))
                }
                DropdownMenu(deleteMenu, { deleteMenu = false }) {
                    // "Recent" maps to null, the same value that makes the button label read
                    // "Recent".
                    DropdownMenuItem({ Text("Recent") }, {
                        deleteMenu = false
                        onMonth(null)
                    })
                    months.forEach { month ->
                        DropdownMenuItem({ Text(month) }, {
                            deleteMenu = false
                            onMonth(month)
                        })
                    }
                }
            }
            // Only importing disables this. Deletion can still be started while a file is being
            // read.
            IconButton(onClick = { deleteAll = true }, enabled = !importing) {
                Icon(Icons.Default.DeleteSweep, "Delete Timeline history", tint = Color(0xFFD64458))
            }
        }
    }
    // Shown while deleteAll is true, outside the column so it overlays the panel.
    if (deleteAll) AlertDialog(
        onDismissRequest = { deleteAll = false },
        confirmButton = {
            TextButton({
                // Closes the dialog before the delete starts, so it cannot be confirmed twice.
                deleteAll = false
                scope.launch {
                    status = ""
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        GoogleTimelineNative.deleteAll()
                    }
                    // Resets the filter to "Recent", since the chosen month's data was just
                    // removed, then lets the caller reload.
                    onMonth(null)
                    onUpdated()
                }
            }) { Text("Delete Timeline history") }
        },
        dismissButton = {
            TextButton({ deleteAll = false }) { Text("Cancel") }
        },
        title = { Text("Delete imported Timeline history?") },
        text = {
            Text(
                "This removes imported places, journeys and Timeline-derived memories. Saved photos and notes are not imported.",
                fontSize = 13.sp,
            )
        },
    )
}
