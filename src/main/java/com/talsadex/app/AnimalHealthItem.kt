/*
 * Draws the health record at index i as a card, using its type as title or a fallback when blank.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnimalHealthItem(private val items: List<CitizenAnimalHealth>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val h = items[i]
        AnimalCard(h.type.ifBlank { "Veterinary event" }) { with(HealthRecordContent(h)) { Content() } }
    }
}
