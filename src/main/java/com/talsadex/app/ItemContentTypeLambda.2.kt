package com.talsadex.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/* Looks up the content type of the item at the given index */
class ItemContentTypeLambda(
    private val contentType: Function1<JSONObject, Any?>,
    private val items: List<JSONObject>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; contentType receives the item,
     * not the index.
     */
    override fun invoke(index: Int): Any? {
        return contentType(this.items.get(index))
    }
}
