package com.talsadex.app

/** Default key/content type for lazy items: always null. */
object AnimalNoKey : Function1<Any, Nothing?> {
    /**
     * Declared Nothing?, so null is the only value it can return.
     */
    override fun invoke(item: Any): Nothing? = null
}
