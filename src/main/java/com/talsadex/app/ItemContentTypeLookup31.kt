/*
 * Maps a list index to the content type of that JSON item.
 */
package com.talsadex.app

import org.json.JSONObject

class ItemContentTypeLookup31(private val contentType: (Any?) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
