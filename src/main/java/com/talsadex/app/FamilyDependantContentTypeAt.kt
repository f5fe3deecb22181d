/*
 * Maps a list index to its dependant's content type; bad indexes throw.
 */
package com.talsadex.app

private class FamilyDependantContentTypeAt(
  private val contentType: (Any?) -> Any,
  private val items: List<FamilyDependant>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return contentType(items[index])
  }
}
