/*
 * Maps a lazy-list index to its item's content type through the wrapped function.
 */
package com.talsadex.app

class CommentsSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
    ) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
