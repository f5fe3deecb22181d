/*
 * Turns a list index into the key that the supplied function derives from that record.
 */
package com.talsadex.app

import org.json.JSONObject

class IncomeKeyLambda(
    private val key: Function1<JSONObject, Any>,
    private val items: List<JSONObject>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
