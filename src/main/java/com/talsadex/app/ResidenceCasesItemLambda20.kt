/*
 * Composes the entry at one index of a lazy list of CitizenPropertyDocument values as a
 * ResidenceSection, titled by the document label and filled by ResidenceCases10Content for that
 * document. It first records in a dirty mask whether the item scope and the index changed, and it
 * runs the body only when something changed or the composer refuses to skip; otherwise it jumps
 * past the group.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ResidenceCasesItemLambda20(
  private val items: List<CitizenPropertyDocument>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  @Override
  public override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
    var `$dirty` = `$changed`
    if (`$changed` and 6 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
    }
    // Index bits 3 to 5 follow the same pattern as the scope bits: 32 means the index changed, 16
    // means it did not.
    if (`$changed` and 48 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // Recompose unless the inputs are unchanged and skipping is allowed
    if (`$dirty` and 147 != 146 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, `$dirty`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val document: CitizenPropertyDocument = items[index]
      // This replace group must be closed by the endReplaceGroup call below before the branch
      // ends.
      `$composer`.startReplaceGroup(-863609669)
      // A blank or whitespace-only label falls back to the fixed title instead of showing an empty
      // heading.
      ResidenceSection(if (document.label.isBlank()) "Property document" else document.label,
        rememberComposableLambda(565097026, true, ResidenceCases10Content(document), `$composer`, 54)
          as Function3<ColumnScope, Composer, Int, Unit>, `$composer`, 48)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
