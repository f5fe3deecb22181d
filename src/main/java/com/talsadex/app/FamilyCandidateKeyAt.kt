/*
 * Maps a list index to its candidate's key; bad indexes throw.
 */
package com.talsadex.app

private class FamilyCandidateKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<FamilyCandidate>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
