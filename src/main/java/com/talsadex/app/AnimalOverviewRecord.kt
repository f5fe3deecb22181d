/*
 * Passes seven label and value pairs from the animal to AR in fixed order.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AnimalOverviewRecord(private val a: CitizenAnimal) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        AR("Animal ID", a.id)
        AR("Class", a.animalClass)
        // A blank species or breed is dropped, so "Dog" with "" gives "Dog" with no separator.
        AR("Species", listOf(a.species, a.breed).filter { it.isNotBlank() }.joinToString(" · "))
        AR("Identifier", a.identifier)
        AR("Welfare", a.welfare)
        AR("Life status", a.life)
        AR("Location", a.location)
    }
}
