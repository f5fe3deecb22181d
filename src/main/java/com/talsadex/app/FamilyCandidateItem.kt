/*
 * Renders one candidate row of a lazy list as a card. Opening calls the given open callback, and
 * selecting runs candidateAction with the busy, mode, payload and error state that the rest of the
 * screen also uses.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FamilyCandidateItem(
  private val items: List<FamilyCandidate>,
  private val open: (FamilyCandidate) -> Unit,
  private val busy: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val scopeName: String,
  private val mode: MutableState<String>,
  private val payload: MutableState<FamilyPayload?>,
  private val onAction: (String) -> Unit,
  private val error: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.ItemContent(index: Int) {
    val candidate = items[index]
    FamilyCandidateCard(
      candidate = candidate,
      busy = busy.value,
      onOpen = { open(candidate) },
      onSelect = { candidateAction(scope, busy, scopeName, candidate, mode, onAction, payload, error) },
    )
  }
}
