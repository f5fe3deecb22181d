/*
 * Click handler that passes only the person's username to onOpenReputation.
 */
package com.talsadex.app

private class SocialSearchReputationClick(private val onOpenReputation: (String) -> Unit, private val person: SocialSearchResult) : () -> Unit {
    override fun invoke() {
        this.onOpenReputation(this.person.username)
    }

}
