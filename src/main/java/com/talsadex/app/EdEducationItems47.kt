/*
 * Applies contentType to the element at index i of items.
 */
package com.talsadex.app

internal class EdEducationItems47(private val contentType: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = contentType.invoke(items[i])
}
