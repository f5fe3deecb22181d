/*
 * Content-type function that returns null for every item, ignoring its argument.
 */
package com.talsadex.app

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
