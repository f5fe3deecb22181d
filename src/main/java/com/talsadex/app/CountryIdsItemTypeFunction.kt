/*
 * Adapts a per-item content-type function so it can be called with a list index instead.
 */
package com.talsadex.app

private class CountryIdsItemTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
