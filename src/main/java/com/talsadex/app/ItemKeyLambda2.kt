package com.talsadex.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/* Looks up the key of the item at the given index */
class ItemKeyLambda2(
    private val key: Function1<JSONObject, Any?>,
    private val items: List<JSONObject>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the item, not the
     * index.
     */
    override fun invoke(index: Int): Any? {
        return key(this.items.get(index))
    }
}
