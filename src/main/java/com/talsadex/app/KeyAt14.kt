/*
 * Turns a list index into a key by passing that list item to key.
 */
package com.talsadex.app

internal class KeyAt14(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
