/*
 * Renders element i as an EdCard from the service, appointment, outcome and request-state fields,
 * with an empty third argument.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class EdEducationItems40(private val items: List<*>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                // Throws ClassCastException if element i is not a JSONObject.
                val item = items[i] as JSONObject
                EdCard(
                    item.edu("service_type"),
                    item.eduLines("appointment_at", "outcome_summary"),
                    "",
                    item.edu("request_state"),
                )
            
    }
}
