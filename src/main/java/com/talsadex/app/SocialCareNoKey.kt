/*
 * Function object that ignores its argument and always returns null.
 */
package com.talsadex.app

internal object SocialCareNoKey : (Any?) -> Any? {
    override fun invoke(i: Any?): Any? = null
}
