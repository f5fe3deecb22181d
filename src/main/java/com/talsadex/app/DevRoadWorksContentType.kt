/*
 * Maps a list index to the content type of the item there.
 */
package com.talsadex.app

class DevRoadWorksContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
