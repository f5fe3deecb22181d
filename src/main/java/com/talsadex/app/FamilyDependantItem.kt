/*
 * Renders one dependant row of a lazy list as a record card whose action runs dependantAction with
 * the shared busy, payload and error state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FamilyDependantItem(
  private val items: List<FamilyDependant>,
  private val busy: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val payload: MutableState<FamilyPayload?>,
  private val onAction: (String) -> Unit,
  private val error: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.ItemContent(index: Int) {
    val dependant = items[index]
    // Reading busy.value here makes the card recompose whenever busy changes.
    FamilyRecordCard(dependant, busy.value) {
      dependantAction(scope, busy, dependant, onAction, payload, error)
    }
  }
}
