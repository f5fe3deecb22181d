/*
 * Maps a lazy-list index to its item's key through the wrapped function.
 */
package com.talsadex.app

class CommentsSheetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
    ) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
