/*
 * Maps a list index to the key of the business there.
 */
package com.talsadex.app

private class BusinessOwnedItemKey(
    private val key: (CitizenBusiness) -> Any,
    private val items: List<CitizenBusiness>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any =
        key(items[index])
}
