/*
 * Shows a USE & MANAGE POINTS section holding one hard-coded Civic Points navigation row wired to
 * the caller's open callback.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.runtime.Composable

internal class UsePointsItem(
    private val open: (Entry) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        DashboardSection("USE & MANAGE POINTS") {
            // Unlike the list-driven sections, this CivicNav is built inline on each composition,
            // so its text and Redeem icon change only here.
            DashboardNavRow(
                CivicNav(
                    title = "Civic Points",
                    subtitle = "Rewards, earning rules, volunteer opportunities and complete points history",
                    icon = Icons.Default.Redeem,
                ),
                open,
            )
        }
    }
}
