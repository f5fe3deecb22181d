/*
 * Maps a list index to its entry's content type via the wrapped function.
 */
package com.talsadex.app

private class ProfileConnectionContentType(
    private val contentType: (ProfileConnectionEntry) -> Any?,
    private val items: List<ProfileConnectionEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
