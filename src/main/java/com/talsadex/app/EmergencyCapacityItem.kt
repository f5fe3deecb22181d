/*
 * Renders a full-width text field bound to the emergency capacity string state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Each edit overwrites the shared state, so its owner sees every keystroke.
 */
internal class EmergencyCapacityItem(private val emergencyCapacity: MutableState<String>) { @Composable fun Content() { TalsadexTextField(emergencyCapacity.value, { emergencyCapacity.value = it }, Modifier.fillMaxWidth(), label = { Text("Emergency capacity") }) } }
