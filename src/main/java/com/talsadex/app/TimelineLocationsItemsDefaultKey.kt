package com.talsadex.app

/**
 * Default content type selector of LazyList items(): every item gets a null content type.
 */
object TimelineLocationsItemsDefaultKey : Function1<Any?, Void?> {
    /**
     * Null for every item puts all items in one shared content type.
     */
    override fun invoke(p1: Any?): Void? = null
}
