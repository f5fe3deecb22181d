/*
 * Maps a list index to its dependant's key; bad indexes throw.
 */
package com.talsadex.app

private class FamilyDependantKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<FamilyDependant>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
