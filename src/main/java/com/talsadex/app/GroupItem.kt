package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

class GroupItem(
    private val items: List<Any>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Throws ClassCastException unless every item is a CitizenAnimalGroup; species becomes the
        // title.
        val group = items[index] as CitizenAnimalGroup
        AnimalCard(
            title = group.species,
            content = GroupCardContent(group),
        )
    }
}
