/*
 * Function object that ignores its argument and always returns null.
 */
package com.talsadex.app

data object NullContentType25 : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? = null
}
