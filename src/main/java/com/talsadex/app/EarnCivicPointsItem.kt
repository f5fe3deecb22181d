/*
 * Shows each given CivicNav as a navigation row, in list order, inside an EARN CIVIC POINTS
 * section.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EarnCivicPointsItem(
    private val earn: List<CivicNav>,
    private val open: (Entry) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        DashboardSection("EARN CIVIC POINTS") {
            earn.forEachIndexed { index, item ->
                DashboardNavRow(item, open)
                // Dividers go only between rows: three items give dividers after indices 0 and 1,
                // none after 2.
                if (index < earn.lastIndex) DashboardDivider()
            }
        }
    }
}
