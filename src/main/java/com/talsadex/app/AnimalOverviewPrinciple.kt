/*
 * Shows the data's principle text in muted small type.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class AnimalOverviewPrinciple(private val d: CitizenAnimalsData) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            d.principle.ifBlank { "Each pet is classified as PET and inherits the constitutional animal-rights baseline." },
            color = AnimalMuted,
            fontSize = 11.sp
        )
    }
}
