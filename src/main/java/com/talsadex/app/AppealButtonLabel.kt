/*
 * Composable button label chosen from a report JSON's status field.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AppealButtonLabel(private val report: JSONObject) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A missing status reads as empty, so it gets the respond label.
        Text(if (setOf("DEDUCTED", "UPHELD").contains(report.optString("status"))) "Appeal deduction" else "Respond to report")
    }
}
