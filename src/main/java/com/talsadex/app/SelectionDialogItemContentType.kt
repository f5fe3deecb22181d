package com.talsadex.app

// Maps a list index to the content type of the item at that index.
private class SelectionDialogItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Any) -> Any? {
    /**
     * Any Number is accepted; toInt truncates a fractional index before lookup.
     */
    override fun invoke(index: Any): Any? = contentType(items[(index as Number).toInt()])
}
