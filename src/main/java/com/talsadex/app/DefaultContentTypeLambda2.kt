package com.talsadex.app

import kotlin.jvm.internal.Lambda

/* Returns null for every item */
object DefaultContentTypeLambda2 : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Ignores its argument and always yields null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
