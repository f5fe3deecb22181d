/*
 * Builds the column body of one property card: two status chips side by side, four label and value
 * rows, then a full-width button. The content lambda has a ColumnScope receiver, so the caller has
 * to invoke it inside a Column. Pressing the button sends the property's id to onProperty through
 * a remembered PropertyDetailsClick instead of a fresh lambda.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PropertySection(
    private val p: CitizenPropertyProperty,
    private val onProperty: (String) -> Unit
) {
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Ownership comes first and compliance second, 6 dp apart.
            PropertyStatus(p.ownership)
            // In the rows below, a null floor area shows as an em dash; otherwise its toString
            // form gets a " m²" suffix.
            PropertyStatus(p.compliance)
        }
        PropertyRow("Property", p.type)
        PropertyRow("Tenure", p.tenure)
        PropertyRow("Occupancy", p.occupancy)
        val floorArea = p.floorArea
        PropertyRow(
            "Floor area",
            floorArea?.let { it.toString() + " m\u00b2" } ?: "\u2014"
        )
        // Reuse the click handler until the callback or the property changes.
        val onClick = remember(onProperty, p) { PropertyDetailsClick(onProperty, p) }
        OutlinedButton(
            onClick = onClick,
            content = {
                Text(
                    text = "Open ownership and compliance",
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography
                        .labelLarge
                )
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
