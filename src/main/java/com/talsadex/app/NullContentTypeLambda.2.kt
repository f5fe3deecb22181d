/*
 * Returns null for every item and ignores its argument, for use as a content-type function.
 */
package com.talsadex.app

private object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
