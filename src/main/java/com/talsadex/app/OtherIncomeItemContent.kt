/*
 * Item content for a lazy list of other-income entries. It looks up the entry by index and draws
 * it as a source income card with detail rows.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class OtherIncomeItemContent(
    private val items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, index: Int) {
        // Each element must be a JSONObject, or this cast throws.
        val item: JSONObject = this@OtherIncomeItemContent.items[index] as JSONObject
        SourceIncomeCard(
            (if (item.isNull("label")) "" else item.optString("label")).ifBlank { prettyCode(item.optString("income_type")) },
            prettyCode(item.optString("income_type")),
            item.optString("verification_state") == "VERIFIED",
            {
                AutoField("Source", prettyCode(item.optString("source_domain")))
                AutoField("Frequency", prettyCode(item.optString("frequency")))
                // Currency defaults to PHP when it is absent.
                AutoField("Monthly income", moneyText(item.optString("currency", "PHP"), item.optDouble("monthly_amount")))
                AutoField("Annual income", moneyText(item.optString("currency", "PHP"), item.optDouble("annual_amount")))
                AutoField("Verification", prettyCode(item.optString("verification_state")))
            }
        )
    }
}
