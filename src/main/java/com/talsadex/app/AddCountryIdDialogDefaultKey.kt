/*
 * Key function that ignores its argument and always returns null.
 */
package com.talsadex.app

object AddCountryIdDialogDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
