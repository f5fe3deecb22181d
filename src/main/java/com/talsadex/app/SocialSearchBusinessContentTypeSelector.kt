/*
 * Adapts an item-based content-type function to an index-based one by looking up the item at that
 * index.
 */
package com.talsadex.app

private class SocialSearchBusinessContentTypeSelector(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items.get(index))
}
