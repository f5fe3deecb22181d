/*
 * Shows the title at a list index as a ResidenceSection, with titleDetail as the body.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PropertyTitleItem(
  private val items: List<CitizenPropertyTitle>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val title = items[index]
    // The heading falls back to the id when the number is empty or only whitespace.
    ResidenceSection(title.number.ifBlank { title.id }) { titleDetail(title) }
  }
}
