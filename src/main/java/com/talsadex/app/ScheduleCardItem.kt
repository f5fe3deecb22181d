/*
 * Draws the schedule row at an index as an EdCard built from its title, the start/end and
 * room/days pairs, and its status.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ScheduleCardItem(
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
                item.edu("title"),
                item.eduLines("start_at", "end_at"),
                item.eduLines("room", "days"),
                item.edu("status")
            )
    }
}
