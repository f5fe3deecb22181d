/*
 * Renders one tab per date in days, labelled with the date's ISO text, and keeps the chosen day in
 * the shared MutableState. Tapping a tab writes its day there. Because the row reads that state
 * during composition, it recomposes and moves the highlight.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Horizontal row of day tabs in the Timeline; the selected tab follows the selected day.
 */
internal class TimelineDayTabsItem(
    private val days: List<LocalDate>,
    private val dayDelegate: MutableState<LocalDate>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // If the state's day is absent from days, indexOf returns -1. The index is then clamped to
        // 0, so the indicator marks the first tab while no Tab reports selected.
        ScrollableTabRow(
            selectedTabIndex = days.indexOf(dayDelegate.value).coerceAtLeast(0),
            edgePadding = 0.dp,
            divider = {},
            tabs = {
                days.forEach { day ->
                    Tab(
                        selected = day == dayDelegate.value,
                        onClick = {
                            dayDelegate.value = day
                        },
                        text = {
                            Text(day.toString())
                        },
                    )
                }
            },
        )
    }
}
