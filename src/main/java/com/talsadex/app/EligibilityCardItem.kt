/*
 * Renders a card explaining pet eligibility rules, with a full-width button to request
 * eligibility.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * The button only sets the shared show flag to true; whatever reads that state decides what
 * appears, and nothing here sets it back to false.
 */
internal class EligibilityCardItem(private val show: MutableState<Boolean>) { @Composable fun Content() { AnimalCard("Eligibility before acquiring a pet") { Text("Approval is specific to the proposed pet or species. Financial capacity is mandatory, but modest income alone does not disqualify you; the question is whether care is sustainable after higher-priority responsibilities.", color = AnimalMuted, fontSize = 11.sp); Button({ show.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Request eligibility") } } } }
