/*
 * A content-type function that ignores its item and always returns null.
 */
package com.talsadex.app

object NullContentTypeLambda : Function1<Any?, kotlin.Nothing?> {
    override fun invoke(item: Any?): kotlin.Nothing? = null
}
