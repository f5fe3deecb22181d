/*
 * Turns a per-history-entry content-type function into one that takes a list index and reads the
 * entry from items.
 */
package com.talsadex.app

internal class ResidenceHistoryContentType(
    private val contentType: (
        item: CitizenPropertyHistory,
    ) -> Any?,
    private val items: List<CitizenPropertyHistory>,
): Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
