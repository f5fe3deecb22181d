/*
 * Renders element i as an EdCard whose second argument joins the currency with the amounts paid
 * and due.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class EdEducationItems48(private val items: List<*>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                val item = items[i] as JSONObject
                // If edu gives "EUR", "40" and "100", the second argument becomes "EUR 40 / 100".
                EdCard(
                    item.edu("description"),
                    "${item.edu("currency")} ${item.edu("amount_paid")} / ${item.edu("amount_due")}",
                    item.edu("due_date"),
                    item.edu("invoice_state"),
                )
            
    }
}
