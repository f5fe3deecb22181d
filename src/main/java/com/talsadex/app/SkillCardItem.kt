/*
 * Draws one skill row of a lazy list as an EdCard, taking name, category, level and verification
 * state from the JSON object at the given index.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class SkillCardItem(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                // An index outside the constructor's list throws
                                // IndexOutOfBoundsException.
                                val item = items[index]
                                EdCard(
                                    title = item.edu("name"),
                                    subtitle = item.edu("skill_category"),
                                    line = item.edu("skill_level"),
                                    tag = item.edu("verification_state")
                                )
                            }
}
