/*
 * Maps a list index to the content type its item's function returns, for any item type.
 */
package com.talsadex.app

private class ContentTypeAt2<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
