/*
 * Returns key's result for items[i]; a bad index throws IndexOutOfBoundsException.
 */
package com.talsadex.app

internal class EdEducationItems50(private val key: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = key.invoke(items[i])
}
