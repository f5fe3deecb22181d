/*
 * Packs the arguments of a credential card list into an object that can be passed wherever a
 * (LazyListScope) -> Unit builder is expected.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class JourneyCredentialCardsLazyListLambda(
  private val title: String,
  private val type: JourneyPassType,
  private val onOpen: (Entry) -> Unit,
  private val status: String,
  private val reloadState: MutableIntState,
  private val dataState: MutableState<JSONObject?>,
  private val messageState: MutableState<String>,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Forwards every stored value unchanged to journeyCredentialCardsLazyList, with the receiving
    // scope passed last.
    journeyCredentialCardsLazyList(
      title,
      type,
      onOpen,
      status,
      reloadState,
      dataState,
      messageState,
      scope,
    )
  }
}
