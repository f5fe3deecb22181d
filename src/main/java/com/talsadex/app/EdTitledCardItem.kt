/*
 * Renders row i of a lazy list as an EdCard built from the JSONObject at that index.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Lazy list row showing a titled education record card.
class EdTitledCardItem(private val items: List<Any>) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(scope: LazyItemScope, i: Int) {
    val obj = items[i] as JSONObject

    // Underscores in the module value become spaces before display.
    EdCard(
      obj.edu("title"),
      obj.edu("module").replace("_", " "),
      obj.edu("fields"),
      obj.edu("status")
    )
  }
}
