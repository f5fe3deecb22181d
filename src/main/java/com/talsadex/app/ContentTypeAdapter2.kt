/*
 * Maps a list index to the content type computed for that milestone.
 */
package com.talsadex.app

class ContentTypeAdapter2(
    private val contentType: (Any?) -> Any?,
    private val items: List<JourneyMilestone>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
