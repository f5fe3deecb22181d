/*
 * Draws one income row of a lazy list as a SourceIncomeCard built from the record at that index,
 * with IncomeDetailsLambda supplying the body.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

class IncomeItemLambda(
    private val items: List<JSONObject>,
) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val income = items[index]
        // The title is never blank: it tries occupation, then position_title, then Employment.
        // Only records whose verification_state is VERIFIED_EMPLOYMENT are drawn elevated.
        SourceIncomeCard(
            title = income.optString("occupation").ifBlank { income.optString("position_title").ifBlank { "Employment" } },
            subtitle = income.optString("employer_name"),
            elevated = income.optString("verification_state") == "VERIFIED_EMPLOYMENT",
            details = IncomeDetailsLambda(income),
            composer = composer,
            changed = 3072,
        )
    }
}
