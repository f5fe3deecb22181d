/*
 * Maps a list index to the content-type function's result for the item there.
 */
package com.talsadex.app

import kotlin.jvm.internal.Lambda

class ItemsDefault7(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> { override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    } }
