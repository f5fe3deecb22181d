/*
 * Turns a lazy list index into a content type by applying contentType to the group there; the
 * index must lie within items.
 */
package com.talsadex.app

internal class RelationshipContributionsContentType(
    private val contentType: (CitizenRelationshipContributionGroup) -> Any?,
    private val items: List<CitizenRelationshipContributionGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
