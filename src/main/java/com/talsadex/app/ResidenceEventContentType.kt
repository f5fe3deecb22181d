/*
 * Turns a per-event content-type function into one that takes a list index and reads the event
 * from items.
 */
package com.talsadex.app

internal class ResidenceEventContentType(
    private val contentType: (
        item: CitizenPropertyEvent,
    ) -> Any?,
    private val items: List<CitizenPropertyEvent>,
): Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
