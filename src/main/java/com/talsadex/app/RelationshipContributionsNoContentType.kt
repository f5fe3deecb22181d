/*
 * Returns null for every group, placing all items in one content type.
 */
package com.talsadex.app

internal object RelationshipContributionsNoContentType : (CitizenRelationshipContributionGroup) -> Any? {
    override fun invoke(item: CitizenRelationshipContributionGroup): Any? = null
}
