/*
 * Generic index-to-key adapter that reads the item at an index and applies the key function.
 */
package com.talsadex.app

private class ItemKeyAt2<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
