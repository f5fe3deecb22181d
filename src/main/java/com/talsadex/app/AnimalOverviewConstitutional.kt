/*
 * Wraps the principle text in a card titled for constitutional protection, passing the card's
 * column scope to AnimalOverviewPrinciple.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnimalOverviewConstitutional(private val d: CitizenAnimalsData) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AnimalCard("Constitutional protection") {
            AnimalOverviewPrinciple(d).invoke(this)
        }
    }
}
