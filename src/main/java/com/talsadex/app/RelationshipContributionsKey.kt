/*
 * Turns a lazy list index into an item key by applying key to the group at that index.
 */
package com.talsadex.app

internal class RelationshipContributionsKey(
    private val key: (CitizenRelationshipContributionGroup) -> String,
    private val items: List<CitizenRelationshipContributionGroup>,
) : (Int) -> String {
    override fun invoke(index: Int) = key(items[index])
}
