package com.talsadex.app

// Maps a list index to the key of the item at that index.
private class SelectionDialogItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Any) -> Any? {
    /**
     * The index arrives untyped; a non-number or out-of-range index throws.
     */
    override fun invoke(index: Any): Any? = key(items[(index as Number).toInt()])
}
