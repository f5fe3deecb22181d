package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

/**
 * Fixed lazy list item without an index, always titled Humane death whatever data holds.
 */
private class HumaneDeathItem(
    private val open: (Entry) -> Unit,
    private val data: CitizenAnimalsData,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        AnimalCard(
            title = "Humane death",
            content = HumaneDeathCardContent(open, data),
        )
    }
}
