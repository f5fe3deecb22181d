/*
 * Turns a per-item key function into a lookup by list index over a fixed list.
 */
package com.talsadex.app

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
