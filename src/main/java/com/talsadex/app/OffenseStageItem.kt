package com.talsadex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Holds the caller's state holders rather than plain values, so edits made inside the card land in
 * state the caller owns and reads.
 */
private class OffenseStageItem(
    private val offenseStages: MutableState<List<ReportOffenseStage>>,
    private val allegedLevel: MutableState<Int>,
    private val repeatedDeliberate: MutableState<Boolean>,
    private val offenseStageBasis: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 1.dp,
            shadowElevation = 0.dp,
        ) {
            // Only the rounded, shadowless surface is added here; all fields and their handling
            // live in OffenseStageItemContent.
            OffenseStageItemContent(
                offenseStages = offenseStages,
                allegedLevel = allegedLevel,
                repeatedDeliberate = repeatedDeliberate,
                offenseStageBasis = offenseStageBasis,
            )
        }
    }
}
