/*
 * Draws one row of a lazy list of job records: the record at the given index becomes an
 * always-elevated SourceIncomeCard, and HistoryDetailsLambda builds its body from the same record.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

class HistoryItemLambda(
    private val items: List<JSONObject>,
) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val item = items[index]
        // A blank or absent occupation falls back to position_title.
        SourceIncomeCard(
            title = item.optString("occupation").ifBlank { item.optString("position_title") },
            subtitle = item.optString("employer_name"),
            elevated = true,
            details = HistoryDetailsLambda(item),
            composer = composer,
            changed = 3456,
        )
    }
}
