/*
 * Renders a report-status lookup: a report-id field bound to trackState and a Check status button
 * that queries CitizenDevelopmentApi.status on the given scope. The outcome, success text or error
 * message, is written only to msgState, which this item never displays itself.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DevReportTrackItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val trackState: MutableState<String>,
    private val msgState: MutableState<String?>,
) {

    private fun onTrackClick(
        scope: CoroutineScope,
        trackState: MutableState<String>,
        msgState: MutableState<String?>,
    ) {
        // The query runs in the caller's scope, so its lifetime follows that scope rather than
        // this item.
        scope.launch {
            // Any exception from the call is caught here and turned into a message instead of
            // propagating out of the coroutine.
            runCatching {
                CitizenDevelopmentApi.status(trackState.value)
            }.onSuccess {
                // If the three dev lookups return A, B and C, the message reads "A · B · C".
                msgState.value = it.dev("title") + " \u00b7 " + it.dev("report_state") + " \u00b7 " + it.dev("citizen_status")
            }
                .onFailure { msgState.value = it.message }
        }
    }

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HorizontalDivider()
        androidx.compose.material3.Text(
            text = "Track report",
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = trackState.value,
            onValueChange = remember { fun(s: String) {
                trackState.value = s
            } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                run {
                    androidx.compose.material3.Text("Report id")
                }
            },
        )
        Button(
            onClick = remember(scope) { fun() {
                onTrackClick(scope, trackState, msgState)
            } },
            enabled = trackState.value.isNotBlank(),
            content = {
                run {
                    androidx.compose.material3.Text("Check status")
                }
            },
        )
    }
}
