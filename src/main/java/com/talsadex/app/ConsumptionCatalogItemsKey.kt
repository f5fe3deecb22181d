/*
 * Turns a per-item key function into one taking a list index; indexes outside items throw.
 */
package com.talsadex.app

private class ConsumptionCatalogItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
