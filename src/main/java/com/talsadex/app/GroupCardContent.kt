/*
 * Passes five fields of a CitizenAnimalGroup to AR in a column, with count turned to text and the
 * reason field shown under the label Basis.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class GroupCardContent(
    private val group: CitizenAnimalGroup,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        AR(label = "Group ID", value = group.id)
        AR(label = "Count", value = group.count.toString())
        AR(label = "Traceability", value = group.traceability)
        AR(label = "Basis", value = group.reason)
        AR(label = "Welfare", value = group.welfare)
    }
}
