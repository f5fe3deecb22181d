/*
 * Adapts an item-based key function to an index-based one by looking up the item at that index.
 */
package com.talsadex.app

private class SocialSearchBusinessKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
