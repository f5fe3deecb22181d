/*
 * Looks up items[i] and returns whatever contentType produces for it.
 */
package com.talsadex.app

internal class EdEducationItems43(private val contentType: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = contentType.invoke(items[i])
}
