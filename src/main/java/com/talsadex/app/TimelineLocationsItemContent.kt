package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content of the Timeline visit list: one place card per visit.
 */
class TimelineLocationsItemContent(
    private val items: List<TimelineLocationVisit>,
    private val onOpen: (TimelineLocationVisit) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every card gets the same onOpen, so the callback tells cards apart by the visit it
        // receives.
        TimelinePlaceCard(
            visit = items[index],
            onOpen = onOpen,
        )
    }
}
