/*
 * Shows the property at a list index as a ResidenceSection headed by its address, with
 * propertyDetail as the body.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PropertyItem(
  private val items: List<CitizenPropertyProperty>,
  private val onProperty: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val property = items[index]
    // onProperty is passed on to propertyDetail unchanged.
    ResidenceSection(property.address) { propertyDetail(property, onProperty) }
  }
}
