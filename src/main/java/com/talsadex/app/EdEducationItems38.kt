/*
 * Maps index i to key applied to items[i]; an out-of-range i throws.
 */
package com.talsadex.app

internal class EdEducationItems38(private val key: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = key.invoke(items[i])
}
