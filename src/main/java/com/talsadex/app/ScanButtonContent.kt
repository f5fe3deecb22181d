/*
 * Picks what a capture button shows: a small spinner while busy is set, otherwise a scan counter
 * read from the shared step state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button content while a palm frame is evaluated or the next scan is ready to capture. */
private class ScanButtonContent(
    private val busy: MutableState<Boolean>,
    private val step: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (busy.value) {
            with(scope) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        } else {
            // step is zero-based, so step 0 reads "Capture scan 1/12". The total is fixed text and
            // is not read from palmStages.
            Text("Capture scan ${step.intValue + 1}/12")
        }
    }
}
