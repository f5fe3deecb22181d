/*
 * Draws the event at a lazy-list index as a section titled by its type, with underscores turned
 * into spaces, and nests that event's history content inside.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders one event row as a titled section. */
internal class ResidenceEventContent(
    private val items: List<CitizenPropertyEvent>,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    ResidenceSection(
      title = item.type.replace('_', ' '),
    ) {
      ResidenceHistoryContent(item).invoke(this)
    }
  }
}
