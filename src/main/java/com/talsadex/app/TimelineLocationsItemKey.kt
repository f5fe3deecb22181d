package com.talsadex.app

/**
 * Maps an item index to the key that the key selector returns for the item at that index.
 */
class TimelineLocationsItemKey(
    private val key: Function1<*, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The cast is unchecked: a selector not accepting the element type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = (key as (Any?) -> Any?)(items[index])
}
