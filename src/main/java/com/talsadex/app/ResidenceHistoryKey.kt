package com.talsadex.app

/** Maps a list index to the key of the history entry at that position. */
internal class ResidenceHistoryKey(
    private val key: (item: CitizenPropertyHistory) -> Any,
    private val items: List<CitizenPropertyHistory>,
): Function1<Int, Any> {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any {
    return key.invoke(items[index])
  }
}
