/*
 * Turns a list index into a content type by passing that list item to contentType.
 */
package com.talsadex.app

internal class ContentTypeAt19(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
