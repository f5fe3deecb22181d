/*
 * Turns an item content-type function into an index-based one through items.get(index).
 */
package com.talsadex.app

private class SocialSearchContentTypeSelector(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items.get(index))
}
