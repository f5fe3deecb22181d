package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SubjectCardItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            // Every entry must be a JSONObject; a null or other type makes this cast throw.
            val item = items[index] as JSONObject
            EdCard(
                edu(item, "subject_title"),
                eduLines(item, "section_label", "instructor_name"),
                eduLines(item, "term_name", "room_label")
            )
    }
}
