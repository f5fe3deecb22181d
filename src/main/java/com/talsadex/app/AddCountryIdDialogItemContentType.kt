/*
 * Maps a list index to that item's content type by applying contentType to items[index].
 */
package com.talsadex.app

class AddCountryIdDialogItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
