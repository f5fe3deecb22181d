/*
 * A function object that ignores the item it gets and always returns null.
 */
package com.talsadex.app

internal object NullItem9 : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
