/*
 * Maps a list index to the key chosen for that item.
 */
package com.talsadex.app

class DevRoadWorksItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
