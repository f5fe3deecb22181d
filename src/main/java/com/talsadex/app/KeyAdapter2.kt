/*
 * Maps a list index to the key computed for that milestone.
 */
package com.talsadex.app

class KeyAdapter2(
    private val key: (Any?) -> Any?,
    private val items: List<JourneyMilestone>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
