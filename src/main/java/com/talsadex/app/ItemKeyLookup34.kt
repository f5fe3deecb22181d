/*
 * Maps a list index to the key computed for that JSON item.
 */
package com.talsadex.app

import org.json.JSONObject

class ItemKeyLookup34(private val key: (Any?) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key.invoke(items[i])
}
