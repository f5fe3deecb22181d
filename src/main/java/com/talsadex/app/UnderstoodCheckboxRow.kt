/*
 * Lays out a confirmation checkbox beside its label in a top-aligned row, with both writing to the
 * caller's understood Boolean state so either can tick or untick it.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.UnderstoodCheckboxRow(understood: MutableState<Boolean>) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The checkbox stores the checked value it is handed, so the state alone decides what is
        // shown.
        Checkbox(
            checked = understood.value,
            onCheckedChange = {
                understood.value = it
            })
        // Tapping the label toggles the checkbox as well
        Text(
            "I understand the costs, funding, benefits and any return obligations",
            Modifier.clickable {
                // Flips the current value rather than setting true, so a second tap on the label
                // unticks the box just as the checkbox would.
                understood.value = !understood.value
            })
    }
}
