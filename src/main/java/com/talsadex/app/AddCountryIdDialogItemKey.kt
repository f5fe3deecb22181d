/*
 * Maps a list index to that item's key by applying key to items[index].
 */
package com.talsadex.app

class AddCountryIdDialogItemKey<T : Any>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
