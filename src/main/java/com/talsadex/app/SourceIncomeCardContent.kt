/*
 * Detail rows for a source income card, read from one JSON source object: source, frequency, the
 * monthly and annual amounts, and the verification state.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class SourceIncomeCardContent(
    private val source: JSONObject
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        AutoField("Source", prettyCode(source.optString("source_domain")))
        AutoField("Frequency", prettyCode(source.optString("frequency")))
        // The amount defaults to PHP when no currency is set, and a missing amount reads as NaN
        // before formatting.
        AutoField(
            "Monthly income",
            moneyText(source.optString("currency", "PHP"), source.optDouble("monthly_amount"))
        )
        AutoField(
            "Annual income",
            moneyText(source.optString("currency", "PHP"), source.optDouble("annual_amount"))
        )
        AutoField("Verification", prettyCode(source.optString("verification_state")))
    }
}
