/*
 * Lists the first ten pet right names as bullets, followed by a fixed note, inside a column.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class AnimalOverviewPetRights(private val d: CitizenAnimalsData) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // take(10) yields fewer lines, or none, when petRights is shorter or empty.
        d.petRights.take(10).forEach { Text("• ${it.name}", color = AnimalInk, fontSize = 11.sp) }
        Text(
            "Rights follow the animal; custodianship does not erase them.",
            color = AnimalMuted,
            fontSize = 10.sp
        )
    }
}
