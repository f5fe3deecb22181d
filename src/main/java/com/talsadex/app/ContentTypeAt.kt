/*
 * Turns a content-type function on each entry into an index-based lookup over a fixed list.
 */
package com.talsadex.app

private class ContentTypeAt(
    private val items: List<DebtFollowEntry>,
    private val contentType: (DebtFollowEntry) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
