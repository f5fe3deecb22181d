/*
 * Its invoke ignores its argument and always yields null.
 */
package com.talsadex.app

// Default content type for lazy list items: none.
object NoContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
