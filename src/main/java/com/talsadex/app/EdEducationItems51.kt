/*
 * Returns contentType's result for items[i]; a bad index throws IndexOutOfBoundsException.
 */
package com.talsadex.app

internal class EdEducationItems51(private val contentType: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = contentType.invoke(items[i])
}
