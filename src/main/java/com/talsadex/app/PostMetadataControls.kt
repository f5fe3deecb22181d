/*
 * Renders a form section for a post's metadata: three dropdown rows for post type, reality and
 * basis, an optional source field, and a date-time picker for an event or deadline. The caller
 * owns every value and passes a change callback for each, so the only state kept here is whether
 * each dropdown is open. The event time is handled as Unix seconds: the pickers produce it, and
 * formatComposerTime turns it back into local text.
 */
package com.talsadex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

private val POST_TYPES = listOf("Update", "News", "Opinion", "Experience", "Question", "Event", "Goal", "Work", "Recommendation", "Review", "Discussion", "Announcement")
private val REALITY_TYPES = listOf("Real", "Fictional", "Satire")
/**
 * Picking "Factual" or "Allegation" from this list reveals the source field below.
 */
private val CLAIM_TYPES = listOf("Factual", "Opinion", "Experience", "Prediction", "Allegation", "None")

@Composable
fun PostMetadataControls(
    postType: String,
    onPostType: (String) -> Unit,
    realityStatus: String,
    onRealityStatus: (String) -> Unit,
    claimType: String,
    onClaimType: (String) -> Unit,
    sourceLabel: String,
    onSourceLabel: (String) -> Unit,
    eventEpoch: Long?,
    onEventEpoch: (Long?) -> Unit,
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth()) {
        NativeChoiceRow("Post type", postType, POST_TYPES, onPostType)
        HorizontalDivider(color = Color(0xFFF0F0F2))
        NativeChoiceRow("Reality", realityStatus, REALITY_TYPES, onRealityStatus)
        HorizontalDivider(color = Color(0xFFF0F0F2))
        NativeChoiceRow("Basis", claimType, CLAIM_TYPES, onClaimType)
        // The typed sourceLabel is kept by the caller even when this branch hides the field. A
        // blank label shows the Unverified notice.
        if (claimType == "Factual" || claimType == "Allegation") {
            Spacer(Modifier.height(10.dp))
            TalsadexTextField(sourceLabel, onSourceLabel, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Source or label") })
            Text(
                if (sourceLabel.isBlank()) "Publishes as Unverified" else "Source attached; not automatically verified",
                Modifier.padding(start = 4.dp, top = 4.dp),
                color = Color(0xFF73737A),
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        ListItem(
            headlineContent = { Text("Event or deadline") },
            supportingContent = { Text(eventEpoch?.let(::formatComposerTime) ?: "None", fontSize = 12.sp) },
            trailingContent = if (eventEpoch != null) ({ TextButton(onClick = { onEventEpoch(null) }) { Text("Clear") } }) else ({ Icon(Icons.Filled.CheckCircle, null) }),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable {
                // The current time seeds both pickers. The time dialog opens only after a date is
                // confirmed, so cancelling either dialog leaves the event unchanged.
                val cal = Calendar.getInstance()
                // The false passed to TimePickerDialog selects a 12-hour clock.
                DatePickerDialog(context, { _, year, month, day ->
                    TimePickerDialog(context, { _, hour, minute ->
                        cal.set(year, month, day, hour, minute, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        // Dividing by 1000 gives seconds with no loss, because milliseconds were
                        // zeroed. For example, 1700000040000 ms becomes 1700000040.
                        onEventEpoch(cal.timeInMillis / 1000)
                        // postType is the value from the composition that built this click
                        // handler. Only an "Update" is switched to "Event"; any other type is left
                        // as chosen.
                        if (postType == "Update") onPostType("Event")
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            },
        )
    }
}

@Composable
private fun NativeChoiceRow(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    // Each row remembers its own open flag, so opening one menu does not affect the others.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        ListItem(
            headlineContent = { Text(label) },
            supportingContent = { Text(value, fontSize = 12.sp) },
            trailingContent = { Icon(Icons.Filled.KeyboardArrowDown, null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.fillMaxWidth().clickable { open = true },
        )
        DropdownMenu(open, onDismissRequest = { open = false }) {
            options.forEach {
                // The option is sent even if it equals the current value, and the menu then
                // closes.
                DropdownMenuItem(text = { Text(it) }, onClick = { onSelect(it); open = false })
            }
        }
    }
}

/**
 * Converts seconds back to milliseconds, then formats with the default locale and time zone, using
 * a medium date and a short time.
 */
private fun formatComposerTime(epoch: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epoch * 1000))
