/*
 * Draws the Civic Points error message as a full-width card on the theme's error container colour,
 * with a retry row inside it. Every argument passes straight through to ParticipateDashboardRow,
 * which shows error.value and reloads the points through these same states.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ParticipateDashboardErrorSurface(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    username: String,
    points: MutableState<CitizenCivicPointsData?>
) {
    // One value sets both the side margin and the corner radius, so the card's inset and its
    // rounding stay matched.
    val inset = 14.dp
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = inset),
        shape = RoundedCornerShape(inset),
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        // ParticipateDashboardRow reads error.value with !!, so this surface must only be composed
        // while error holds a message.
        ParticipateDashboardRow(
            scope,
            loading,
            error,
            username,
            points
        )
    }
}
