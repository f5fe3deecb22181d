/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.talsadex.app

private object CountryIdsItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
