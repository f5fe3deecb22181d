/*
 * Returns null for any item, whatever value is passed in.
 */
package com.talsadex.app

private object ConsumptionCatalogItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
