/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.talsadex.app

private class EntActivityContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
