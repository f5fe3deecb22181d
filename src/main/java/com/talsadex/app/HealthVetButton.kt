/*
 * Renders a full-width button that opens veterinary care.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each click builds a new Entry through aService from the data, fixed veterinary strings and the
 * medical icon, then passes it to open.
 */
internal class HealthVetButton(private val open: (Entry) -> Unit, private val data: CitizenAnimalsData) { @Composable fun Content() { Button({ open(aService(data, "veterinary", "Veterinary care", "Care, vaccination and health records", Icons.Default.MedicalServices)) }, modifier = Modifier.fillMaxWidth()) { Text("Veterinary care") } } }
