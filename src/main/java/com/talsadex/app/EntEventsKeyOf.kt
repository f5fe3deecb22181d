/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.talsadex.app

private class EntEventsKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
