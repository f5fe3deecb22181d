/*
 * Adapts a per-item content-type function to the index-based form by first looking up the item at
 * that index.
 */
package com.talsadex.app

class JourneyItemsContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
