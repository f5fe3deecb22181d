/*
 * Holds a coroutine scope, the username, an item id, a set of MutableState holders and two
 * callbacks, and passes all of them in declaration order to lostFoundLambda10 whenever the object
 * is called as a no-argument function. The states are typed MutableState<*>, so their value types
 * are not checked here.
 */
package com.talsadex.app

/**
 * Implementing () -> Any? lets an instance be passed wherever a no-argument callback is expected.
 */
class LostFoundLambda10(
  val scope: kotlinx.coroutines.CoroutineScope,
  val proofs: androidx.compose.runtime.MutableState<*>,
  val costs: androidx.compose.runtime.MutableState<*>,
  val username: String,
  val itemId: String,
  val payers: androidx.compose.runtime.MutableState<*>,
  val codes: androidx.compose.runtime.MutableState<*>,
  val returnMethods: androidx.compose.runtime.MutableState<*>,
  val claimState: androidx.compose.runtime.MutableState<*>,
  val label: androidx.compose.runtime.MutableState<*>,
  val category: androidx.compose.runtime.MutableState<*>,
  val brand: androidx.compose.runtime.MutableState<*>,
  val model: androidx.compose.runtime.MutableState<*>,
  val color: androidx.compose.runtime.MutableState<*>,
  val serial: androidx.compose.runtime.MutableState<*>,
  val proof: androidx.compose.runtime.MutableState<*>,
  val showRegister: androidx.compose.runtime.MutableState<*>,
  val receipt: androidx.compose.runtime.MutableState<*>,
  val notes: androidx.compose.runtime.MutableState<*>,
  val status: androidx.compose.runtime.MutableState<*>,
  val onAction: (Any?) -> Any?,
  val done: () -> Any?,
) : () -> Any? {
  /**
   * Whatever lostFoundLambda10 returns is passed back as the result.
   */
  override fun invoke(): Any? = lostFoundLambda10(
    scope,
    proofs,
    costs,
    username,
    itemId,
    payers,
    codes,
    returnMethods,
    claimState,
    label,
    category,
    brand,
    model,
    color,
    serial,
    proof,
    showRegister,
    receipt,
    notes,
    status,
    onAction,
    done
  )
}
