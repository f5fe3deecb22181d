/*
 * Draws the tappable Civic Points balance card at the top of the dashboard. It reads the current
 * points data and loading flag and passes both to ParticipateDashboardPointsContent. A tap on the
 * card calls open with the Civic Points entry.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ParticipateDashboardPointsItem(
    open: (Entry) -> Unit,
    points: MutableState<CitizenCivicPointsData?>,
    loading: MutableState<Boolean>
) {
    // Reading the state during composition makes this card recompose whenever the points data
    // changes. The value can be null before any data has loaded.
    val d = points.value
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clickable {
                // This entry's title matches the one opened by the volunteer rows, but its
                // subtitle describes the whole Civic Points area.
                open(
                    Entry(
                        "Civic Points",
                        "Balance, annual civic contribution, earning, volunteering and redemptions",
                        Icons.Default.AccountBalanceWallet
                    )
                )
            },
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF111827)
    ) {
        ParticipateDashboardPointsContent(d, loading.value)
    }
}
