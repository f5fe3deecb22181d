/*
 * Shows the tenancy at a list index as a ResidenceSection, with tenancyDetail as the body.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TenancyItem(
  private val items: List<CitizenPropertyTenancy>,
  private val onProperty: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val tenancy = items[index]
    // The heading falls back to the id when the address is blank, and onProperty is passed on to
    // tenancyDetail.
    ResidenceSection(tenancy.address.ifBlank { tenancy.id }) { tenancyDetail(tenancy, onProperty) }
  }
}
