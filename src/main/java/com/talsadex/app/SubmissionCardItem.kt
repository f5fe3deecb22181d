/*
 * Draws one submission row of a lazy list as an EdCard that, while still submittable, is clickable
 * and hands its JSON object to onSubmit.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class SubmissionCardItem(private val items: List<JSONObject>, private val onSubmit: (JSONObject) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                val item = items[index]
                                // Submittable only when status is exactly OPEN and
                                // submission_state is neither GRADED nor FINAL. For example, OPEN
                                // with DRAFT shows "Tap to submit", OPEN with GRADED shows GRADED,
                                // and CLOSED with a blank state shows CLOSED.
                                val canSubmit = item.edu("status") == "OPEN" && item.edu("submission_state") !in listOf("GRADED", "FINAL")
                                // The click lambda is remembered per onSubmit and item, so
                                // recompositions reuse it until either changes.
                                EdCard(
                                    title = item.edu("title"),
                                    subtitle = item.eduLines("subject_title", "section_label"),
                                    line = item.eduLines("due_at", "feedback"),
                                    tag = if (canSubmit) "Tap to submit" else item.edu("submission_state").ifBlank { item.edu("status") },
                                    onClick = if (canSubmit) remember(onSubmit, item) { { onSubmit(item) } } else null
                                )
                            }
}
