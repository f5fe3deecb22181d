/*
 * Draws the face scan button's content from three shared states: a small white spinner while busy,
 * otherwise a text label that depends on capture progress.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TalsadexFaceScanLabel(
    private val busyDelegate: MutableState<Boolean>,
    private val indexDelegate: MutableIntState,
    private val samplesDelegate: MutableState<List<TalsadexFaceSample>>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        val busy by busyDelegate
        val index by indexDelegate
        val samples by samplesDelegate
        // Busy takes priority, so no text shows while it is true. "Start face scan" appears only
        // when index is 0 and no samples exist; for example, index 0 with one sample already gives
        // "Capture this position".
        if (busy) CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            ) else Text(
                                text = if (index == 0 && samples.isEmpty()) "Start face scan" else "Capture this position",
                            )
    }
}
