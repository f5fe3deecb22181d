/*
 * Wraps ParticipateDashboardNavSection in an OPEN CIVIC POINTS OPPORTUNITIES dashboard section,
 * passing the citizen data and open callback through unchanged.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OpenCivicPointsItem(
    private val data: CitizenCivicPointsData,
    private val open: (Entry) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        DashboardSection("OPEN CIVIC POINTS OPPORTUNITIES") {
            ParticipateDashboardNavSection(data, open)
        }
    }
}
