package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

class AnimalItem(
    private val items: List<Any>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Cast throws ClassCastException unless every item is a CitizenAnimal.
        val animal = items[index] as CitizenAnimal
        // A blank name shows the species instead.
        AnimalCard(
            title = animal.name.ifBlank { animal.species },
            content = AnimalCardBody(animal),
        )
    }
}
