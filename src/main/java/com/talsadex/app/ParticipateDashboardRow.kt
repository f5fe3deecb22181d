/*
 * Shows the current Civic Points error message next to a Retry button. A tap calls
 * reloadCivicPoints with the same coroutine scope, loading flag, error state, username and points
 * state, so the reload reports back through the states this row and its caller read.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ParticipateDashboardRow(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    username: String,
    points: MutableState<CitizenCivicPointsData?>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The !! throws if error is null, so this row must only appear while an error message is
        // set. weight(1.0f) gives the text all width the button leaves, so long messages wrap
        // instead of pushing the button off screen.
        Text(
            error.value!!,
            modifier = Modifier.weight(1.0f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 11.sp
        )
        // The click runs reloadCivicPoints directly, and retry taps are not ignored while loading
        // is already true.
        TextButton(
            onClick = {
                reloadCivicPoints(
                    scope,
                    loading,
                    error,
                    username,
                    points
                )
            }
        ) {
            Text("Retry")
        }
    }
}
