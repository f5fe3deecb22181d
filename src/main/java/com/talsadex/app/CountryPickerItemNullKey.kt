/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.talsadex.app

private object CountryPickerItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
