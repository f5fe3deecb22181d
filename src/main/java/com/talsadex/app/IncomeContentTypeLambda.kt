/*
 * Maps a list index to the content type that the supplied function gives for that record.
 */
package com.talsadex.app

import org.json.JSONObject

class IncomeContentTypeLambda(
    private val contentType: Function1<JSONObject, Any?>,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
