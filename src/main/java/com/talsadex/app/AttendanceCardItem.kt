/*
 * Draws one attendance row of a lazy list as an EdCard from the JSON object at the given index.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class AttendanceCardItem(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                // An index outside the list given to the constructor throws
                                // IndexOutOfBoundsException, so callers must keep the two in step.
                                val item = items[index]
                                EdCard(
                                    title = item.edu("subject_title"),
                                    subtitle = item.eduLines("attendance_date", "section_label"),
                                    line = "",
                                    tag = item.edu("attendance_state")
                                )
                            }
}
