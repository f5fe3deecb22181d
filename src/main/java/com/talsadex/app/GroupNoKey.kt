/*
 * Key or content-type function returning null for every item.
 */
package com.talsadex.app

object GroupNoKey : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
