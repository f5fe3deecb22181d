/*
 * Turns a key function on each entry into an index-based key lookup over a list.
 */
package com.talsadex.app

private class ItemKeyAt(
    private val items: List<DebtFollowEntry>,
    private val key: (DebtFollowEntry) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
