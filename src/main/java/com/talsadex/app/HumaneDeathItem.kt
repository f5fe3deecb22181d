/*
 * Wraps HumaneDeathCardContent in an AnimalCard titled Humane death. Unlike the indexed items it
 * takes no index, so it draws one fixed card rather than reading from a list.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HumaneDeathItem(
    private val open: (Entry) -> Unit,
    private val data: CitizenAnimalsData,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AnimalCard(
            title = "Humane death",
            content = { HumaneDeathCardContent(open, data)(this) },
        )
    }
}
