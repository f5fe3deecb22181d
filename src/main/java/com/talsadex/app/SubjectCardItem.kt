/*
 * Draws the subject row at an index as an EdCard built from its title and from the
 * section/instructor and term/room pairs.
 */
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
            // The cast throws ClassCastException when the element is not a JSONObject.
            val item = items[index] as JSONObject
            EdCard(
                item.edu("subject_title"),
                item.eduLines("section_label", "instructor_name"),
                item.eduLines("term_name", "room_label")
            )
    }
}
