/*
 * Queries profiles and then business pages with the same term, one after the other.
 */
package com.talsadex.app

internal suspend fun searchSocialAndBusiness(term: String): Pair<List<SocialSearchResult>, List<BusinessSearchResult>> =
    SocialApi.searchProfiles(term) to BusinessPagesApi.search(term)
