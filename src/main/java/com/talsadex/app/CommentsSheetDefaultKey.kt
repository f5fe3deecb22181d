/*
 * Key function that ignores its item and always returns null.
 */
package com.talsadex.app

class CommentsSheetDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
