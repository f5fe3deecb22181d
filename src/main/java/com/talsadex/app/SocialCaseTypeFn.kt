/*
 * Maps a list index to the content-type function's result for that item.
 */
package com.talsadex.app

internal class SocialCaseTypeFn(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
