/*
 * Turns an item key function into an index-based one via items[index].
 */
package com.talsadex.app

internal class ItemKey14(
    private val key:
      (Any?) ->
      Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      val item = items[index]
      return key(item)
    }
  }
