/*
 * Looks up items[i] and returns whatever key produces for it.
 */
package com.talsadex.app

internal class EdEducationItems42(private val key: (Any?) -> Any?, private val items: List<*>) {
    operator fun invoke(
        i: Int,
    ): Any? = key.invoke(items[i])
}
