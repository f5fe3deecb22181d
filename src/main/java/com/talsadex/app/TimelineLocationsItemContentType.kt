package com.talsadex.app

/**
 * Maps an item index to the content type that the selector returns for the item at that index.
 */
class TimelineLocationsItemContentType(
    private val contentType: Function1<*, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The cast is unchecked, so a selector that rejects the element type throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = (contentType as (Any?) -> Any?)(items[index])
}
