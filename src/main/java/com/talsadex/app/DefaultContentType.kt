/*
 * Lambda that ignores its argument and always returns null.
 */
package com.talsadex.app

private object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
