/*
 * Shows a small muted humane-treatment notice above a full-width outlined button. Pressing the
 * button calls aService with data and fixed humaneDeath arguments and passes the resulting Entry
 * to open. The Entry is built only on click, not during composition.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HumaneDeathCardContent(
    private val open: (Entry) -> Unit,
    private val data: CitizenAnimalsData,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(
            text = "Whenever humans intentionally cause an animal’s death, each affected animal remains individually entitled to humane treatment and required welfare verification.",
            fontSize = 11.sp,
            color = AnimalMuted,
        )
        Spacer(Modifier.height(4.dp))
        // remember is keyed on open and data, so one click lambda is reused across recompositions
        // and a new one is made whenever either changes. This keeps the click from using a stale
        // open or data.
        OutlinedButton(
            onClick = remember(open, data) {
                { open.invoke(aService(data, "humaneDeath", "Humane death record", "End-of-life and welfare verification records", Icons.Default.FactCheck)) }
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Humane death record") },
        )
    }
}
