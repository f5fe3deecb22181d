/*
 * Turns a per-item content-type function into one taking a list index; the result may be null.
 */
package com.talsadex.app

private class ConsumptionCatalogItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
