/*
 * Renders one Text whose wording depends on the item's type.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content of a participation item card.
internal class ParticipationSubmitLabel(private val item: CitizenParticipationItem) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Type "COMPULSORY" shows "Acknowledge"; any other type shows "Submit response".
        Text(if (item.type == "COMPULSORY") "Acknowledge" else "Submit response")
    }
}
