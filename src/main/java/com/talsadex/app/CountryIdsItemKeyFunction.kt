/*
 * Adapts a per-item key function so it can be called with a list index instead.
 */
package com.talsadex.app

private class CountryIdsItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
