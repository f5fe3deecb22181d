/*
 * Shows the encumbrance at a list index as a ResidenceSection, with its type as the heading and
 * encumbranceDetail as the body.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EncumbranceItem(
  private val items: List<CitizenPropertyEncumbrance>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val encumbrance = items[index]
    // Underscores in the type turn into spaces, so a type of A_B is shown as A B.
    ResidenceSection(encumbrance.type.replace('_', ' ')) { encumbranceDetail(encumbrance) }
  }
}
