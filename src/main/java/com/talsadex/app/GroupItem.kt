/*
 * Draws the lazy item at an index as an AnimalCard titled by species and filled by
 * GroupCardContent; non-CitizenAnimalGroup items fail the cast.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GroupItem(
    private val items: List<Any>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index] as CitizenAnimalGroup
        AnimalCard(
            title = group.species,
            content = { GroupCardContent(group)(this) },
        )
    }
}
