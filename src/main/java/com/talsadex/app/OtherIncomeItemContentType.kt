/*
 * Adapts a per-item content type function to an index-based one by fetching the item from the
 * list.
 */
package com.talsadex.app

private class OtherIncomeItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = this@OtherIncomeItemContentType.contentType.invoke(this@OtherIncomeItemContentType.items.get(index))
}
