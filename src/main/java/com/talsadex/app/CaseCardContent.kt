/*
 * Fills a column by passing five fields of a CitizenAnimalCase to AR as labelled values, in fixed
 * order: id, stage, citizen status, state and updated.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CaseCardContent(
    private val animalCase: CitizenAnimalCase,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        AR(label = "Case", value = animalCase.id)
        AR(label = "Stage", value = animalCase.stage)
        AR(label = "Status", value = animalCase.citizenStatus)
        AR(label = "State", value = animalCase.state)
        AR(label = "Updated", value = animalCase.updated)
    }
}
