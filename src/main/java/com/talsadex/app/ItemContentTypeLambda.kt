package com.talsadex.app

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {
  /**
   * An index outside items throws; the content type is computed from the item.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
