/*
 * Renders one lazy-list item by looking up the pass type at the given index and drawing its
 * credential face, with every item sharing the same JSON data.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class JourneyItemsContent(
  private val items: List<JourneyPassType>,
  private val onOpen: (Entry) -> Unit,
  private val dataState: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val type = items.get(index)
    JourneyCredentialFace(
      type,
      dataState.value,
      onOpen,
    )
  }
}
