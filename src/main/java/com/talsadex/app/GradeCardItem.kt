/*
 * Draws one grade row of a lazy list as an EdCard from the JSON object at the given index, with
 * credits on the third line.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class GradeCardItem(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                val item = items[index]
                                // The tag shows grade_value, or numeric_value when grade_value is
                                // blank; for example, a blank grade with a numeric value of 3.7
                                // shows 3.7.
                                EdCard(
                                    title = item.edu("subject_title"),
                                    subtitle = item.edu("term_name"),
                                    line = "Credits " + item.edu("credits_earned"),
                                    tag = item.edu("grade_value").ifBlank { item.edu("numeric_value") }
                                )
                            }
}
