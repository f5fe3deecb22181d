package com.talsadex.app

// Default content type for list items: none.
private object SelectionDialogNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
