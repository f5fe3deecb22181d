/*
 * Renders element i of items as an EdCard from the institution, program, level, term and
 * enrollment fields of its JSONObject.
 */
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
                // Throws ClassCastException if element i is not a JSONObject.
                val item = items[i] as JSONObject
                EdCard(
                    item.edu("institution_name"),
                    item.eduLines("program_name", "level_label"),
                    item.edu("term_name"),
                    item.edu("enrollment_state"),
                )
            
    }
}
