/*
 * Shows a row of three white tiles with rounded corners, labelled Classes, Grades and Credentials.
 * Each tile shows a count read from the summary JSONObject through SummaryCountContent.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class SummaryItemContent(
    private val summary: JSONObject,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // optInt gives 0 for a missing or non-numeric key, so a summary without
            // "publishedGrades" shows Grades as 0. The Grades label reads that key, not "grades".
            for ((label, count) in listOf(
                "Classes" to summary.optInt("classes"),
                "Grades" to summary.optInt("publishedGrades"),
                "Credentials" to summary.optInt("credentials")
            )) {
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White
                ) {
                    SummaryCountContent(
                        count,
                        label
                    )
                }
            }
        }
    }
}
