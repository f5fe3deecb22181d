/*
 * Puts the pet rights list in a profile card, passing the card's column scope to
 * AnimalOverviewPetRights.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnimalOverviewPetRightsProfile(private val d: CitizenAnimalsData) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AnimalCard("Your pet rights profile") {
            AnimalOverviewPetRights(d).invoke(this)
        }
    }
}
