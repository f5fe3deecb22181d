/*
 * Turns a per-item key function into an index-based one for lazy lists.
 */
package com.talsadex.app

private class OtherIncomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this@OtherIncomeItemKey.key.invoke(this@OtherIncomeItemKey.items.get(index))
}
