/*
 * Shows a row of three equal-width buttons, each handing an Entry to the open callback. Register
 * builds its Entry through aService with the animal data, while Lost and Found build plain
 * entries. What opening an Entry does is left to the caller.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AnimalOverviewActions(
    private val open: (Entry) -> Unit,
    private val d: CitizenAnimalsData
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Labels use maxLines = 1 at 11 sp so each stays on one line in its narrow slot.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Giving all three buttons weight(1f) splits the row evenly after the two 8 dp gaps.
            // For example, a 360 dp row gives each button (360 − 16) / 3 ≈ 114.7 dp.
            Button(
                onClick = {
                    open(
                        aService(
                            d,
                            "register",
                            "Register animal",
                            "Registration and custodianship",
                            Icons.Default.Pets
                        )
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("Register", fontSize = 11.sp, maxLines = 1) }
            // Lost and Found build Entry directly, so unlike Register they pass no animal data.
            OutlinedButton(
                onClick = { open(Entry("Lost", "Report a lost animal", Icons.Default.Search)) },
                modifier = Modifier.weight(1f)
            ) { Text("Lost", fontSize = 11.sp, maxLines = 1) }
            OutlinedButton(
                onClick = { open(Entry("Found", "Report a found animal", Icons.Default.Pets)) },
                modifier = Modifier.weight(1f)
            ) { Text("Found", fontSize = 11.sp, maxLines = 1) }
        }
    }
}
