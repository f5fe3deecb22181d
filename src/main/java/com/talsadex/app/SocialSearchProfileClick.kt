/*
 * Click handler that passes the person's username and name, in that order, to onOpenProfile.
 */
package com.talsadex.app

private class SocialSearchProfileClick(private val onOpenProfile: (String, String) -> Unit, private val person: SocialSearchResult) : () -> Unit {
    override fun invoke() {
        this.onOpenProfile(this.person.username, this.person.name)
    }

}
