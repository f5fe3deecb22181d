/*
 * Content-type function that returns null for every item it receives.
 */
package com.talsadex.app

object ContentTypeNull2 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
