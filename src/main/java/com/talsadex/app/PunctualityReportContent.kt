/*
 * Builds a Compose form for reporting that someone was late for, or missed, a confirmed
 * commitment. The caller owns every field as a MutableState, and each input writes straight back
 * into it, so the caller reads the current values with no callback. The only state the form keeps
 * itself is whether the context menu is open. Ticking the no-show box hides the arrival-time
 * field. Times are taken as free text and are not parsed here.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless apart from the menu flag, so the same states can be shared with other code that
 * submits or resets the report.
 */
@Composable
fun PunctualityReportContent(
    username: MutableState<String>,
    kind: MutableState<String>,
    categories: List<String>,
    reference: MutableState<String>,
    scheduled: MutableState<String>,
    noShow: MutableState<Boolean>,
    arrived: MutableState<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Confirmed commitment", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { usernameLabel() },
            singleLine = true
        )
        // Kept with remember so the menu's open or closed state survives recomposition; it starts
        // closed and the caller cannot see it.
        val expanded = remember { mutableStateOf(false) }
        // Putting the button and menu in one Box anchors the dropdown to the button's position.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                content = { KindButtonLabel(kind) }
            )
            // Dismissing by tapping outside or pressing back only closes the menu and leaves kind
            // unchanged.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                content = { KindMenuItems(categories, kind, expanded) }
            )
        }
        OutlinedTextField(
            value = reference.value,
            onValueChange = { reference.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { referenceLabel() },
            singleLine = true
        )
        // The placeholder only hints at the expected format; any text is accepted and stored as
        // typed.
        OutlinedTextField(
            value = scheduled.value,
            onValueChange = { scheduled.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { scheduledLabel() },
            placeholder = { scheduledPlaceholder() },
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Changing this recomposes the form, which removes or restores the arrival field
            // below.
            Checkbox(checked = noShow.value, onCheckedChange = { noShow.value = it })
            Text("No-show without notice", fontSize = 13.sp)
        }
        // Arrival time only matters when the person actually showed up
        if (!noShow.value) {
            // Hiding this field does not clear arrived, so text typed before ticking no-show stays
            // in the caller's state.
            OutlinedTextField(
                value = arrived.value,
                onValueChange = { arrived.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { arrivedLabel() },
                placeholder = { arrivedPlaceholder() },
                singleLine = true
            )
        }
    }
}

/**
 * Labels and placeholders are small composables so they can be passed as the slot lambdas the text
 * fields expect.
 */
@Composable private fun usernameLabel() = Text("Username of the person who was late")
@Composable private fun referenceLabel() = Text("Commitment reference (booking, meeting or ticket)")
@Composable private fun scheduledLabel() = Text("Agreed time (UTC)")
@Composable private fun scheduledPlaceholder() = Text("2025-01-31 09:00")
@Composable private fun arrivedLabel() = Text("Arrival time (UTC)")
@Composable private fun arrivedPlaceholder() = Text("2025-01-31 09:40")

// The button shows the chosen context, e.g. "Context · WORK".
@Composable private fun KindButtonLabel(kind: MutableState<String>) = Text("Context · ${kind.value}")

// One item per context; picking one stores it and closes the menu.
@Composable private fun KindMenuItems(categories: List<String>, kind: MutableState<String>, expanded: MutableState<Boolean>) {
    // An empty list gives an empty menu, and kind keeps the caller's initial value; duplicate
    // entries appear as separate items.
    categories.forEach { category -> DropdownMenuItem(text = { Text(category) }, onClick = { kind.value = category; expanded.value = false }) }
}
