/*
 * Draws one row of the country ID summary: a globe icon, a title with a status line, and an Add
 * button. It only reads catalog and loading, so the row recomposes when the caller changes them.
 * Its one write sets showAdd to true when Add is tapped.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CountryIdsCardContent(
    private val countryName: String,
    private val catalog: MutableState<CountryIdCatalog?>,
    private val loading: MutableState<Boolean>,
    private val showAdd: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Public, contentDescription = null, tint = Color(0xFF1266E9))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Uses the catalog's own country name, falling back to the constructor's
                // countryName when the catalog or its name is null, or the name is blank.
                Text(catalog.value?.countryName?.takeIf { it.isNotBlank() } ?: countryName, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Loading takes priority over every other status; a null catalog while not loading
                // reads as 0 ID types, since referenceCount falls back to 0.
                Text(
                    if (loading.value) {
                        "Loading ID catalog…"
                    } else if (catalog.value?.catalogState == "NO_DIRECT_REFERENCE") {
                        "No country-specific ID types are registered yet"
                    } else {
                        "${catalog.value?.referenceCount ?: 0} country-specific ID types"
                    },
                    color = Color(0xFF667085),
                    fontSize = 11.sp,
                )
            }
            // Enabled only when not loading and documents is non-empty; a null catalog or null
            // documents gives null, which is not true, so the button stays disabled.
            Button(
                onClick = { showAdd.value = true },
                enabled = !loading.value && catalog.value?.documents?.isNotEmpty() == true,
            ) { Text("Add") }
        }
    }
}
