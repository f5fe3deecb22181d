/*
 * Converts a per-item key function into one indexed by list position.
 */
package com.talsadex.app

import kotlin.jvm.internal.Lambda

private class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
