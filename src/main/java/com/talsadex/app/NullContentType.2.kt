/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.talsadex.app

internal class NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p0: Any?): Nothing? = null
}
