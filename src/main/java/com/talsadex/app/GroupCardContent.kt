package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Card body for one group: five label/value rows in fixed order, with count shown as decimal text.
 */
private class GroupCardContent(
    private val group: CitizenAnimalGroup,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        AR(label = "Group ID", value = group.id)
        AR(label = "Count", value = group.count.toString())
        AR(label = "Traceability", value = group.traceability)
        AR(label = "Basis", value = group.reason)
        AR(label = "Welfare", value = group.welfare)
    }
}
