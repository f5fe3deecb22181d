/*
 * Renders row i of a lazy list as an EdCard from four values read out of the JSONObject at that
 * index.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Lazy list row showing an institution application card.
class EdInstitutionCardItem(private val items: List<Any>) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(scope: LazyItemScope, i: Int) {
    // Throws ClassCastException if that entry is not a JSONObject.
    val obj = items[i] as JSONObject

    EdCard(
      obj.edu("institution_name"),
      obj.eduLines("application_type", "program_name"),
      obj.edu("case_id"),
      obj.edu("application_state")
    )
  }
}
