/*
 * Gives the content type for a list index by passing items[index] to contentType.
 */
package com.talsadex.app

internal class ItemContentType11(
    private val contentType:
      (Any?) ->
      Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      val item = items[index]
      return contentType(item)
    }
  }
