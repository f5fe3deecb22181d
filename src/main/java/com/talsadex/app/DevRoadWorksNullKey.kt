package com.talsadex.app

// Default key selector for the road works list: items carry no explicit key.
object DevRoadWorksNullKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item. The Nothing? type lets it fit wherever a nullable key result is
     * expected.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
