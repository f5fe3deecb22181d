/*
 * Returns null for every item and ignores its argument, for use as a key function.
 */
package com.talsadex.app

private object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
