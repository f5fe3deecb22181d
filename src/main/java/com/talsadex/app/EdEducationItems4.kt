package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class EdEducationItems4(private val items: List<*>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                // Throws ClassCastException if the element at i is not a JSONObject; scope is
                // never read here.
                val item = items[i] as JSONObject
                EdCard(
                    edu(item, "institution_name"),
                    eduLines(item, "program_name", "level_label"),
                    edu(item, "term_name"),
                    edu(item, "enrollment_state"),
                )
            
    }
}
