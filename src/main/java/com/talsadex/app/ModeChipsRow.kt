/*
 * Lays out three FamilyModeChip entries in one row with 7 dp gaps, all bound to the same
 * caller-owned mode state. Each chip's callback writes the string it reports into that state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ModeChipsRow(
                    mode: androidx.compose.runtime.MutableState<String>,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The first argument is the uppercase key and the second the visible
                        // label; reading mode.value here makes the row recompose when it changes.
                        FamilyModeChip("BIOLOGICAL", "Biological", mode.value) { mode.value = it }
                        FamilyModeChip("ADOPTIVE", "Adoptive", mode.value) { mode.value = it }
                        FamilyModeChip("SPONSOR", "Sponsor", mode.value) { mode.value = it }
                    }
}
