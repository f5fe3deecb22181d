/*
 * Content-type function that ignores its item and always returns null.
 */
package com.talsadex.app

private object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
