package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * MapLibre map of the visits shown for the selected day.
 */
internal class TimelineMapItem(
    private val shown: List<TimelineLocationVisit>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The map draws only the visits passed in and reads no day state itself.
        TimelineMapLibre(shown)
    }
}
