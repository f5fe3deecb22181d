/*
 * Passes one event to PropertyRow inside a ResidenceSection column, in this order: object type and
 * id joined by a middle dot, the case id unless it is blank, and the at value.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ResidenceHistoryContent(private val h: CitizenPropertyEvent) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(`$this$ResidenceSection`: ColumnScope) {
      PropertyRow("Object", "" + h.objectType + " \u00b7 " + h.objectId)
      if (!h.caseId.isBlank()) {
        PropertyRow("Case", h.caseId)
      }
      PropertyRow("Effective", h.at)
  }
}
