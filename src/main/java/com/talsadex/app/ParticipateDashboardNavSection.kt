/*
 * Shows the first volunteer opportunity in the Civic Points data as a navigation row. When there
 * is more than one opportunity, it adds a divider and a second row with the count of the rest.
 * Both rows open the same Civic Points entry.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ParticipateDashboardNavSection(
    d: CitizenCivicPointsData,
    open: (Entry) -> Unit
) {
    // first() throws on an empty list, so callers must only compose this section when at least one
    // opportunity exists.
    val opportunity = d.volunteerOpportunities.first()
    val nav = CivicNav(
        opportunity.title,
        if (opportunity.pointsMode == "FIXED") {
            "+${opportunity.pointsValue} Civic Points · ${opportunity.organizer}"
        } else {
            "+${opportunity.pointsValue}/hr Civic Points · ${opportunity.organizer}"
        },
        Icons.Default.VolunteerActivism
    )
    DashboardNavRow(nav) {
        open(Entry("Civic Points", "Volunteer opportunities", Icons.Default.AccountBalanceWallet))
    }
    // With 4 opportunities this row reads "3 more opportunities", because the first one is already
    // shown above.
    if (d.volunteerOpportunities.size > 1) {
        DashboardDivider()
        val nav2 = CivicNav(
            "${d.volunteerOpportunities.size - 1} more opportunities",
            "See all current Civic Points opportunities",
            Icons.Default.MoreHoriz
        )
        DashboardNavRow(nav2) {
            open(Entry("Civic Points", "Volunteer opportunities", Icons.Default.AccountBalanceWallet))
        }
    }
}
