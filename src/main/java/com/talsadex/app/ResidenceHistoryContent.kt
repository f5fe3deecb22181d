package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ResidenceHistoryContent(private val h: CitizenPropertyEvent) : Function3<ColumnScope,
    Composer, Int, Unit> {
  @Override
  public override fun invoke(
    `$this$ResidenceSection`: ColumnScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Skips only when bit 0 is clear, bit 4 is set and the composer allows skipping.
    if (`$changed` and 17 != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(936431431, `$changed`, -1,
          "com.talsadex.app.ResidenceHistory.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CitizenProperty.kt:431)")
      }
      // Object is shown as "objectType · objectId", for example "A · 7".
      PropertyRow("Object", "" + h.objectType + " \u00b7 " + h.objectId, false, `$composer`, 6, 4)
      // The group keeps slot positions stable whether or not the Case row appears.
      `$composer`.startReplaceGroup(-901676534)
      // A blank or whitespace-only caseId leaves out the Case row.
      if (!h.caseId.isBlank()) {
        PropertyRow("Case", h.caseId, false, `$composer`, 6, 4)
      }
      `$composer`.endReplaceGroup()
      PropertyRow("Effective", h.at, false, `$composer`, 6, 4)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
