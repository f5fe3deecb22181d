/*
 * Renders element i as an EdCard from the support type, case id and support state, with an empty
 * third argument.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class EdEducationItems44(private val items: List<*>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                // Fails with ClassCastException when element i is not a JSONObject.
                val item = items[i] as JSONObject
                EdCard(
                    item.edu("support_type"),
                    item.edu("case_id"),
                    "",
                    item.edu("support_state"),
                )
            
    }
}
