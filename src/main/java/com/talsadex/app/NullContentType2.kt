/*
 * Returns null for any item, and its return type is inferred as Nothing?.
 */
package com.talsadex.app

private object NullContentType2 : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
