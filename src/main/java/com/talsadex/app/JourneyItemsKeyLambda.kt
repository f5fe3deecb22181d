/*
 * Turns a per-item key function into an index-based one by applying it to the item at that index.
 */
package com.talsadex.app

class JourneyItemsKeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}
