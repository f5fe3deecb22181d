/*
 * Builds the column body of one tenancy card: state and role chips, label and value rows for unit,
 * term, rent, frequency and responsibility, and an optional button. The content lambda has a
 * ColumnScope receiver, so the caller has to invoke it inside a Column. The button hands the
 * tenancy's propertyId to onProperty and is drawn only when that id is not blank.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class TenancyDetailsSection(
    private val tenancy: CitizenPropertyTenancy,
    private val onProperty: (String) -> Unit
) {
    /**
     * The unit row drops blank parts before joining with a middle dot. For example, "Tower A" and
     * "12" become "Tower A · 12", "Tower A" and "" become "Tower A", and two blanks give an empty
     * value. A null responsibility shows as an em dash; otherwise its toString form gets a "%"
     * suffix.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            PropertyStatus(tenancy.state)
            PropertyStatus(tenancy.role)
        }
        PropertyRow(
            "Unit", listOf(
                tenancy.building,
                tenancy.unitNo
            ).filter { it.isNotBlank() }
                .joinToString(" \u00b7 ")
        )
        PropertyRow("Term", clean(tenancy.start) + " \u2192 " + clean(tenancy.end))
        PropertyRow(
            "Rent",
            amount(tenancy.rent, tenancy.currency)
        )
        PropertyRow("Frequency", tenancy.frequency)
        val responsibility = tenancy.responsibility
        PropertyRow(
            "Responsibility",
            responsibility?.let { it.toString() + "%" } ?: "\u2014"
        )
        // The link to the ownership record only exists when the tenancy names a property.
        if (tenancy.propertyId.isNotBlank()) {
            // The lambda reads tenancy.propertyId when clicked, and the blank check above ensures
            // that id is non-blank.
            OutlinedButton(
                onClick = {
                    onProperty(
                        tenancy.propertyId
                    )
                },
                content = {
                    Text(
                        text = "Open related ownership record",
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
}
