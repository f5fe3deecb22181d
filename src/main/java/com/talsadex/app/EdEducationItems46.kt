/*
 * Applies key to the element at index i of items.
 */
package com.talsadex.app

internal class EdEducationItems46(private val key: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = key.invoke(items[i])
}
