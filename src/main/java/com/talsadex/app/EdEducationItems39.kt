/*
 * Maps index i to the contentType result for items[i].
 */
package com.talsadex.app

internal class EdEducationItems39(private val contentType: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = contentType.invoke(items[i])
}
