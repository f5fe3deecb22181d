/*
 * Passes a CitizenAnimalDeath to AR field by field in a column, folding its two welfare flags into
 * one status.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class DeathCardContent(
    private val death: CitizenAnimalDeath,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A blank animalId falls back to groupId, so a group-level death still shows an
        // identifier.
        AR(label = "Animal / group", value = death.animalId.ifBlank { death.groupId })
        AR(label = "Quantity", value = death.quantity.toString())
        AR(label = "Purpose", value = death.purpose)
        AR(label = "Case", value = death.caseId)
        // Shows Verified only when both flags are true; either false gives Pending.
        AR(label = "Welfare checks", value = if (death.unconsciousnessVerified && death.deathVerified) "Verified" else "Pending")
        AR(label = "Verified at", value = death.verifiedAt)
    }
}
