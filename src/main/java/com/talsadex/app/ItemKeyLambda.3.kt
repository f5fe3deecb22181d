/*
 * Maps a list index to its item's key via key(items[index]).
 */
package com.talsadex.app

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
