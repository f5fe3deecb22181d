package com.talsadex.app

/** Maps a list index to the key of the event at that position. */
internal class ResidenceEventKey(
    private val key: (item: CitizenPropertyEvent) -> Any,
    private val items: List<CitizenPropertyEvent>,
): Function1<Int, Any> {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any {
    return key.invoke(items[index])
  }
}
