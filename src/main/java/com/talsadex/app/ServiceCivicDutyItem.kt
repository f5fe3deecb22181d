/*
 * Shows each given duty as a navigation row, in list order, inside a SERVICE & CIVIC DUTY section.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ServiceCivicDutyItem(
    private val duties: List<CivicNav>,
    private val open: (Entry) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        DashboardSection("SERVICE & CIVIC DUTY") {
            duties.forEachIndexed { index, item ->
                DashboardNavRow(item, open)
                // A divider follows every row except the last, and an empty list draws no rows or
                // dividers.
                if (index < duties.lastIndex) DashboardDivider()
            }
        }
    }
}
