/*
 * Function object that passes the entry's username and name to the profile callback.
 */
package com.talsadex.app

internal class ProfileOpenAction(
    private val onOpenProfile: (String, String) -> Unit,
    private val person: ProfileConnectionEntry
) : () -> Unit {
    override operator fun invoke() {
        onOpenProfile(person.username, person.name)
    }
}
