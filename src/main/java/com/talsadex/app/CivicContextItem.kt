/*
 * Shows a CIVIC CONTEXT dashboard section with one hard-coded navigation row that receives the
 * caller's open callback.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable

internal class CivicContextItem(
    private val open: (Entry) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        DashboardSection("CIVIC CONTEXT") {
            // The CivicNav is built inline on each composition, so this row's title, subtitle and
            // icon are changed here.
            DashboardNavRow(
                CivicNav(
                    title = "Country Status",
                    subtitle = "Country adoption and availability of Civic Points participation",
                    icon = Icons.Default.Public,
                ),
                open,
            )
        }
    }
}
