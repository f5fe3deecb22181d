package com.talsadex.app

import kotlin.jvm.internal.Lambda

// Default content type: none
private object NullKeyLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Gives null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
