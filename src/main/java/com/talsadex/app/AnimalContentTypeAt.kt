/*
 * Maps an index to its item's content type; out-of-range indices throw.
 */
package com.talsadex.app

class AnimalContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
