/*
 * Maps a list index to its candidate's content type; bad indexes throw.
 */
package com.talsadex.app

private class FamilyCandidateContentTypeAt(
  private val contentType: (Any?) -> Any,
  private val items: List<FamilyCandidate>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return contentType(items[index])
  }
}
