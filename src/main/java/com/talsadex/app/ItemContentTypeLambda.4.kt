/*
 * Turns a per-item content-type function into a lookup by list index over a fixed list.
 */
package com.talsadex.app

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
