/*
 * Turns an item key function into an index-based one through items.get(index).
 */
package com.talsadex.app

private class SocialSearchKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
