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
                // If edu yields USD, 40 and 100, the second line reads "USD 40 / 100"; separators
                // are always inserted.
                EdCard(
                    edu(item, "description"),
                    "${edu(item, "currency")} ${edu(item, "amount_paid")} / ${edu(item, "amount_due")}",
                    edu(item, "due_date"),
                    edu(item, "invoice_state"),
                )
            
    }
}
