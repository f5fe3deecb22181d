package com.talsadex.app

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(
  private val key: (Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  /**
   * An index outside items throws; the key is computed from the item, not its position.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
