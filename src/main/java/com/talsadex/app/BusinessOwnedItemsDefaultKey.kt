/*
 * A key function that returns null for every item given.
 */
package com.talsadex.app

private object BusinessOwnedItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
