/*
 * Draws the lazy item at an index as an AnimalCard titled by the animal's name, or species when
 * blank; non-CitizenAnimal items fail the cast.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnimalItem(
    private val items: List<Any>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val animal = items[index] as CitizenAnimal
        AnimalCard(
            title = animal.name.ifBlank { animal.species },
            content = { AnimalOverviewRecord(animal)(this) },
        )
    }
}
